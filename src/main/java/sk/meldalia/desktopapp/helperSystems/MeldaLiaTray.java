/*
 * Single tray icon for the application: the first getInstance builds it with a popup menu whose
 * one item, like the icon's own action, brings the main window back, and bubble and bubbleError
 * show info or error balloons from it.
 */
package sk.meldalia.desktopapp.helperSystems;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import sk.meldalia.desktopapp.MeldaLiaDesktopApp;

public class MeldaLiaTray {
    private static MeldaLiaTray self;
    
    private TrayIcon trayIcon;
    
    private String onClickInfo;
    
    private MeldaLiaTray() {
        init();
    }
    
    public static MeldaLiaTray getInstance() {
        if (self == null)
            self = new MeldaLiaTray();
        return self;
    }
    
    public void setOnClickInfo(String s) {
        this.onClickInfo = s;
    }
    
    /**
     * SystemTray.getSystemTray throws UnsupportedOperationException where the platform has no
     * tray, and that propagates out of getInstance.
     */
    public void init() {
        SystemTray tray = SystemTray.getSystemTray();
        Image image = new ImageIcon(getClass().getResource("/sk/meldalia/desktopapp/images/tray.png")).getImage();
        
        // Checks the action command, so only show_gui, set on both the menu item and the icon,
        // reopens the window; setState NORMAL also restores it when minimized.
        ActionListener showGuiListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getActionCommand().equals("show_gui")) {
                    MeldaLiaDesktopApp.getInstance().setVisible(true);
                    MeldaLiaDesktopApp.getInstance().setState(JFrame.NORMAL);
                }
            }
        };
                   
        PopupMenu popup = new PopupMenu();
        MenuItem defaultItem = new MenuItem("Otvoriť messenger");
        defaultItem.setActionCommand("show_gui");
        defaultItem.addActionListener(showGuiListener);
        popup.add(defaultItem);
        
        trayIcon = new TrayIcon(image, "notify-service.example Messenger", popup);
        trayIcon.setImageAutoSize(true);
        trayIcon.setActionCommand("show_gui");
        trayIcon.addActionListener(showGuiListener);
        
        // A failure to add the icon is ignored, leaving trayIcon set but not shown.
        try {
            tray.add(trayIcon);
        } catch (Exception e) { }
    }
    
    public void bubble(String header, String text) {
        trayIcon.displayMessage(header, text, TrayIcon.MessageType.INFO);
    }
    
    public void bubbleError(String header, String text) {
        trayIcon.displayMessage(header, text, TrayIcon.MessageType.ERROR);
    }
}
