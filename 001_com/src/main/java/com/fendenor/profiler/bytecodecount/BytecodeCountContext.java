/*
 * Holds the agent's settings in one shared instance. build parses the agent option string, then
 * reads bytecodecount-agent.properties from the class path to fill in the project name, the
 * profiling switch and the project's filter or message-driven class names. A value given as an
 * agent option wins over the file, because each file value is read only while its field is still
 * null. build must run before any getter is used, since every field starts null, false or empty.
 */
package com.fendenor.profiler.bytecodecount;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Processes the agent arguments and find out the context details.
 * 
 *
 */
public class BytecodeCountContext {

    private static final String PACKAGE = "package";
    private static final String SHOW_FULL_BYTECODE = "showFullBytecode";
    /**
     * Package prefixes in slash form, matched against internal class names. Each package=...
     * option appends one, so a second build call adds to the list rather than replacing it.
     */
    private List<String> packages = new ArrayList<String>();

    /**
     * Only ever set to true, by showFullBytecode=YES in any letter case; no option turns it back
     * off.
     */
    private boolean showFullBytecode = false;

    // To have same object across the classes using this singleton class
    private static final BytecodeCountContext INSTANCE = new BytecodeCountContext();

    private String projectName = null;
    private String profilingRequired = null;

    private static final String IRIS_FILTER_CLASS = "irisFilterClass";
    private static final String IRIS_TAFJ_MDB_CLASS = "tafjMDBClass";

    private String irisFilterClass = null;
    private String irisTafjMDBClass = null;
    
    /**
     * Filled only from the properties file, and only when the project name is MS; no agent option
     * sets it.
     */
    private String msFilterClass = null;
    private String fcmFilterClass = null ;

    private BytecodeCountContext() {
    }

    public static BytecodeCountContext getInstance() {
        return INSTANCE;
    }

    public static void build(String agentOptions) {

        // agent options are comma separated key=value pairs, e.g.
        // package=org/example/foobar/,package=com/example/test/

        String[] arguments = agentOptions.split(",");

        // Each option is split at '='. A key that matches none of the four known keys is ignored.
        // Example: package=com/x/,showFullBytecode=yes adds com/x/ to packages and turns
        // showFullBytecode on.
        for (String argument : arguments) {
            String[] argumentParts = argument.split("=");
            String key = argumentParts[0];

            if (PACKAGE.equals(key)) {
                INSTANCE.packages.add(argumentParts[1]);
            } else if (IRIS_FILTER_CLASS.equals(key)) {
                INSTANCE.irisFilterClass = argumentParts[1];
            }

            else if (IRIS_TAFJ_MDB_CLASS.equals(key)) {
                INSTANCE.irisTafjMDBClass = argumentParts[1];
            } else if (SHOW_FULL_BYTECODE.equals(key)) {
                if ("YES".equalsIgnoreCase(argumentParts[1])) {
                    INSTANCE.showFullBytecode = true;
                }

            }
        }
        // Any failure while loading the file is rethrown unchecked, so the agent's start-up call
        // fails. This includes a resource missing from the class path (load then receives null)
        // and a file without projectName.
        try {
            try (InputStream propertiesInputStream = BytecodeCountContext.class.getClassLoader()
                    .getResourceAsStream("bytecodecount-agent.properties")) {
                Properties properties = new Properties();
                properties.load(propertiesInputStream);
                // The project-specific lookups run only when the project name is first loaded. The
                // name is compared upper-cased here, so iris or Iris also selects the IRIS keys.
                if (INSTANCE.projectName == null) {
                    INSTANCE.projectName = properties.getProperty("projectName");
                    if (INSTANCE.projectName.toUpperCase().equals("IRIS")) {
                        if (INSTANCE.irisTafjMDBClass == null) {
                            // The file key here is irisTafjMDBClass, while the agent option for
                            // the same field is tafjMDBClass.
                            INSTANCE.irisTafjMDBClass = properties.getProperty("irisTafjMDBClass");
                        }
                        if (INSTANCE.irisFilterClass == null) {
                            INSTANCE.irisFilterClass = properties.getProperty(IRIS_FILTER_CLASS);
                        }
                    }
                    if(INSTANCE.projectName.toUpperCase().equals("MS")) {
                    	 if( INSTANCE.msFilterClass==null) {
                    		 INSTANCE.msFilterClass=properties.getProperty("msFilterClass");
                    	 }
                    }
                    if(INSTANCE.projectName.toUpperCase().equals("FCM")) {
                   	 if( INSTANCE.fcmFilterClass==null) {
                   		 INSTANCE.fcmFilterClass=properties.getProperty("fcmFilterClass");
                   	 }
                   }
                }
                // Read whether or not the project block ran. MainProcessor compares it with yes to
                // decide whether to install the transformer.
                if (INSTANCE.profilingRequired == null) {
                    INSTANCE.profilingRequired = properties.getProperty("profilingRequired");
                }
            }
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        }
    }

    public List<String> getPackages() {
        return packages;
    }

    public String getIRISFilterClass() {
        return irisFilterClass;
    }

    public String getTAFJMDBClass() {
        return irisTafjMDBClass;
    }

    public boolean getShowFullBytecode() {
        return showFullBytecode;
    }

    public String getProjectName() {
        return projectName;
    }

	public String getMSFilterClass() {
		return msFilterClass;
	}
	
	public String getFCMFilterClass() {
		return fcmFilterClass;
	}

    public String getProfilingRequired() {
        return profilingRequired;
    }
}
