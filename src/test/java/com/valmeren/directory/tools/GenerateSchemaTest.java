/*
 * Runs GenerateSchema on CARSSchemaDefinition into a temporary directory and checks that the text
 * names the SOAP processor class. slaptest then checks a slapd configuration that includes the
 * schema.
 */
package com.valmeren.directory.tools;

import static org.junit.Assert.assertTrue;

import com.valmeren.directory.schema.CARSSchemaDefinition;
import com.valmeren.testutil.Slapd;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** GenerateSchema writes an OpenLDAP schema that slapd accepts. */
public class GenerateSchemaTest
{
    @Test
    public void writesASchemaThatSlapdAccepts() throws Exception
    {
        File dir = Files.createTempDirectory("schema-test").toFile();
        try
        {
            File schema = new File(dir, "bus.schema");
            GenerateSchema.main(new String[] { CARSSchemaDefinition.class.getName(), schema.getPath() });
            String text = new String(Files.readAllBytes(schema.toPath()), "UTF-8");
            // The display name must appear in a NAME clause of the generated schema.
            assertTrue(text.contains("NAME '" + new CARSSchemaDefinition().classSoapProcessor.getLDAPDisplayName() + "'"));

            File db = new File(dir, "db");
            db.mkdirs();
            File conf = Slapd.writeConf(new File(dir, "bus.conf"), schema, db);
            // slaptest -u checks the configuration without requiring the database to open.
            Slapd.run("/usr/sbin/slaptest", "-u", "-f", conf.getPath());
        }
        finally
        {
            // Removes the directory and everything written into it, even when the test fails.
            Slapd.run("rm", "-rf", dir.getPath());
        }
    }
}
