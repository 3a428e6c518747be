/*
 * Attaches a Java agent to a running local JVM chosen by its display name. run finds the target
 * PID, reads the agent jar path from the bundled bytecodecount-launcher.properties resource, then
 * loads the agent and detaches. Both lookups throw before any attach is opened.
 */
package com.fendenor.profiler.bytecodecount.launcher;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public class AgentLauncher {

    public static void run(String[] args) throws Exception {
        System.out.println("Loading Launcher...");
        // args[0] is matched as a substring of the target's display name; args[1] is passed
        // unchanged to the agent as its options string.
        String applicationName = args[0];
        String jvmPid = getServerProcessId(applicationName);
        String agentFilePath = getAgentPath();
        File agentFile = new File(agentFilePath);
        System.out.println("Attaching to target JVM with PID: " + jvmPid);
        VirtualMachine jvm = VirtualMachine.attach(jvmPid);
        // The finally detaches even when loadAgent throws, so the attach handle is not left open
        // on the target.
        try {
            jvm.loadAgent(agentFile.getAbsolutePath(), args[1]);
        } finally {
            jvm.detach();
        }
        System.out.println("Attached to target JVM and loaded Java agent successfully");
    }

    private static String getAgentPath() throws Exception {
        try (InputStream propertiesInputStream = AgentLauncher.class.getClassLoader().getResourceAsStream("bytecodecount-launcher.properties")) {
            Properties properties = new Properties();
            properties.load(propertiesInputStream);
            String agentFileLocation = properties.getProperty("agentJarFileLocation");
            if (agentFileLocation == null) {
                throw new Exception("Agent not found at location /agentJarFileLocation/.");
            }
            return agentFileLocation;
        }
    }

    private static String getServerProcessId(String appName) throws Exception {
        String targetPid = null;

        List<VirtualMachineDescriptor> vms = VirtualMachine.list();
        // The first match in list order wins, so when several JVMs match, the order of
        // VirtualMachine.list decides which one is chosen.
        for (VirtualMachineDescriptor vm : vms) {
            // Skip the launcher's own JVM, whose display name contains "bytecodecount"
            if (vm.displayName().contains(appName) && !vm.displayName().contains("bytecodecount")) {
                targetPid = vm.id();
                break;
            }
        }

        if (targetPid == null) {
            throw new Exception("No PID found for app " + appName);
        }
        return targetPid;
    }
}
