package com.valmeren.directory.tools;

import static org.junit.Assert.assertTrue;

import com.valmeren.directory.schema.SchemaDefinition;
import com.valmeren.testutil.Slapd;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** GenerateSchema writes an OpenLDAP schema that slapd accepts, for both OpenLDAP definitions. */
public class GenerateSchemaTest
{
    @Test
    public void writesSchemasThatSlapdAccepts() throws Exception
    {
        File dir = Files.createTempDirectory("schema-test").toFile();
        String[] classes = { "com.valmeren.directory.schema.OpenLDAPSchemaDefinition",
                             "com.valmeren.directory.schema.CARSSchemaDefinition" };
        try
        {
            for (int i = 0; i < classes.length; i++)
            {
                File schema = new File(dir, i + ".schema");
                GenerateSchema.main(new String[] { classes[i], schema.getPath() });
                String text = new String(Files.readAllBytes(schema.toPath()), "UTF-8");
                SchemaDefinition definition = (SchemaDefinition) Class.forName(classes[i]).getDeclaredConstructor().newInstance();
                assertTrue(text.contains("NAME '" + definition.classSoapProcessor.getLDAPDisplayName() + "'"));

                File db = new File(dir, "db" + i);
                db.mkdirs();
                File conf = Slapd.writeConf(new File(dir, i + ".conf"), schema, db);
                Slapd.run("/usr/sbin/slaptest", "-u", "-f", conf.getPath());
            }
        }
        finally
        {
            Slapd.run("rm", "-rf", dir.getPath());
        }
    }
}
