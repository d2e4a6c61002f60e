/*
 * Command-line tool that creates, through reflection, the SchemaDefinition subclass named by the
 * first argument and writes its schema to the file named by the second argument. Before anything
 * is written, a verification call must return null. Otherwise the failure text is printed and the
 * process exits with status 2. A wrong argument count exits with status 1. Any other exception,
 * including a class that cannot be found, created or cast, is printed with its stack trace, and no
 * exit status is set.
 */
package com.valmeren.directory.tools;

import com.valmeren.directory.schema.SchemaDefinition;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class GenerateSchema
{

    /**
     * Prints the reason and the usage line, then stops the JVM with status 1, so main never
     * reaches args[0] with too few arguments.
     */
    private static void printUsageAndExit(String errorMsg)
    {
        System.out.println(errorMsg);
        System.out.println("Usage: GenerateSchema <SchemaDefinitionClass> <outputFile>");
        System.exit(1);
    }

    public static void main(String args[])
    {
        try
        {
            if (args.length != 2)
                printUsageAndExit("Invalid number of arguments");
            String schemaDefinitionClassName = args[0];
            Class schemaDefinitionClass = Class.forName(schemaDefinitionClassName);
            // newInstance needs a public no-argument constructor; a class that is not a
            // SchemaDefinition fails the cast and ends in the catch below.
            SchemaDefinition schemaDefinition = (SchemaDefinition)schemaDefinitionClass.newInstance();
            // A null result means verification passed; any other string is the failure text.
            // verify() only runs on the base SchemaDefinition, so the base definitions are checked.
            String errorMsg = new SchemaDefinition().verify();
            if (errorMsg != null)
            {
                System.out.println("Schema verification failed with the following error message:");
                System.out.println(errorMsg);
                System.exit(2);
            }
            String outputFile = args[1];
            // The file is only created after verification has passed, so a failed verification
            // leaves no output file.
            BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
            schemaDefinition.generateSchema(writer);
            writer.close();
        }
        catch(Exception ex)
        {
            System.out.println("Unexpected exception: ");
            ex.printStackTrace();
        }
    }
}
