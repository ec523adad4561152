/*
 * Fills one InstallationData with settings for a resource-packaged module, then passes it and the
 * command-line arguments to AbtInstaller on the Swing event thread.
 */
import abt.packaging.desktop.PackageDesktopConstants;

import abtinstaller.AbtInstaller;
import abtinstaller.InstallationData;

import javax.swing.SwingUtilities;

public class InstallationMain {

    public static void main(final String[] args) {
        final InstallationData installationData = new InstallationData();

        installationData.type = InstallationData.Type.RESOURCE;
        installationData.moduleName = "Family Tree";
        installationData.version = "1.0.22";
        installationData.applicationType = PackageDesktopConstants.ApplicationType.BOTH;

        // The archive name repeats the module name and version set above, so changing one means
        // changing the other.
        installationData.resourceName =
                "/Family Tree-1.0.22.zip";
        installationData.mainJarFileNameWithPathPrefix = "Jars/family-tree-";
        installationData.launchAfterInstall = true;

        installationData.compiledBy =
                "Compiled by ABT version 1.0.20 (Build: 843), " +
                "AR Common version: 1.1.8 (Build: 1532)";

        // Queues construction on the event dispatch thread, so main returns at once; args and
        // installationData must be final to be captured here.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new AbtInstaller(args, installationData);
            }
        });
    }
}
