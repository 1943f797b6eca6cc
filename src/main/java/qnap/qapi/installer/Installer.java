package qnap.qapi.installer;

import java.time.LocalDateTime;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import qnap.qapi.installer.flow.Node;
import qnap.qapi.installer.flow.UninstallQRemoteAPI;

/**
 * The entry class of the Windows QAPI2 installer.
 * 
 * This installer has a single input parameter, QAPI version.
 * 
 * It performs the installation of QAPI 2.x on Windows platform and handle the compatibility with 
 * QRemoteAPI 1.x.
 * 
 * Compatibility:
 * 1. Existing QAPI service.
 *    The installer will replace the existing QAPI binary.
 * 2. QRemoteAPI service.
 *    The installer will uninstall QRemoteAPI service.
 * 3. Replace user's corrupt installation.
 *    The installer will first backup such files. Then, if failed to complete the installation, it
 *    will restore those files to original state.
 *    
 * Log messages and dialog messages are all in English.
 */
public class Installer {

    private static final Log LOG = LogFactory.getLog(Installer.class);
    
    private static Context context;

    /**
     * Starts as ERROR, so any path that never reaches a Terminal exits with an error code.
     */
    private static ExitStatus status = ExitStatus.ERROR;

    public static Context getContext() {
        return context;
    }
    
    public static void setExitStatus(ExitStatus status) {
        Installer.status = status;
    }
    
    /**
     * The Main entry. The process starts at the UninstallQRemoteAPI class and through a series
     * of process nodes.
     * 
     * @param args [0] QAPI version.
     */
    public static void main(String[] args) {
        LOG.info("--- Begin " + LocalDateTime.now());
        
        Node current = null;
        try {
        	// To use native window look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        
            // Check installer argument
            if (args.length != 1) {
                throw new IllegalArgumentException("args[0]: QAPI version");
            }
            
            // Initialize install context
            context = new Context(args[0]);
    
            current = new UninstallQRemoteAPI();
            
            // Each node returns its successor. A Terminal returns null, which ends the loop.
            while ((current = current.next()) != null) {}

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            // Context may be null when argument checks or context setup failed, and then there is
            // nothing to roll back.
            if (context != null) {
	            context.restore();
            }
            // The exception message may be null, and the dialog then shows no text.
            JOptionPane.showMessageDialog(null, e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
        }
        
        LOG.info(String.format("Exit status: %d", status.value()));
        LOG.info("--- End" + System.lineSeparator());
        // The exit status is set only through Terminal nodes, so an exception after one is created
        // keeps that node's status.
        System.exit(status.value());
    }
    
}
