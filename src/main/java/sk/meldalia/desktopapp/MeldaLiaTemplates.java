/*
 * Swing panel for listing, creating, editing and deleting SMS templates stored through JPA. Each
 * change to the database runs in a transaction while holding a lock on the shared EntityManager,
 * and is followed by refreshView, which reloads the table and the main window's template combo
 * box. Selecting a table row triggers valueChanged, which loads that template into the text area
 * and the day spinner and remembers it in selectedTemplate. The save and delete buttons act on
 * that remembered entity. Every edit in the text area passes through the document listener
 * methods, which replace unsupported characters and update the length label.
 */
package sk.meldalia.desktopapp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import sk.meldalia.api.MeldaLiaCustomApi;
import sk.meldalia.desktopapp.entities.SMSTemplate;
import sk.meldalia.desktopapp.helperSystems.MeldaLiaPersistence;

/**
 * Acts as its own listener for table selection changes and for text-area document changes, so both
 * kinds of event end up in the methods of this class.
 */
public class MeldaLiaTemplates extends JPanel implements DocumentListener, ListSelectionListener{

    /**
     * Managed entity currently shown in the editor, or null when no row is selected; the save and
     * delete handlers refuse to run while it is null.
     */
    private SMSTemplate selectedTemplate;
    /**
     * Placeholder foreground read from the freshly built text area, restored whenever the
     * selection becomes empty.
     */
    private Color templateNotSelectedColor;
    /**
     * Placeholder text captured the same way, shown in the read-only text area when nothing is
     * selected.
     */
    private String templateNotSelectedText;
 
    public MeldaLiaTemplates() {
        this.initComponents();
        this.jTable1.getSelectionModel().addListSelectionListener(this);
        this.jTextArea1.getDocument().addDocumentListener(this);
        // Captured after initComponents and before any selection happens, so these hold the
        // generated grey placeholder look rather than a template's text.
        templateNotSelectedColor = jTextArea1.getForeground();
        templateNotSelectedText = jTextArea1.getText();
    }

    public void refreshView()
    {
        
        DefaultTableModel model = (DefaultTableModel) jTable1.getModel();
        
        
        // Clearing the selection first fires valueChanged with row -1, which resets the editor and
        // sets selectedTemplate to null before the rows it refers to are removed.
        jTable1.getSelectionModel().clearSelection();
        
        // Removing row 0 repeatedly empties the model, including the four null placeholder rows
        // created by initComponents.
        while(model.getRowCount() > 0)
        {
            model.removeRow(0);
        }        
        
        
        try
        {
            EntityManager em = MeldaLiaPersistence.getInstance().getEntityManager();
            List<SMSTemplate> templates;
            // The EntityManager is shared, so the query runs under the same lock that the button
            // handlers take around their transactions.
            synchronized (em) {
                templates = em.createQuery("SELECT t FROM SMSTemplate t ORDER BY t.messageText DESC").getResultList();
            }
            Iterator<SMSTemplate> iter = templates.iterator();
            
            
            // The combo box is rebuilt in step with the table; its first item is always a plain
            // string prompt, followed by the template entities themselves.
            MeldaLiaDesktopApp.getInstance().getTemplatesComboBox().removeAllItems();
            
            // With no templates, the prompt is grey and tells the user where to create templates;
            // otherwise it is black and invites a choice.
            if(templates.size() == 0)
            {
                MeldaLiaDesktopApp.getInstance().getTemplatesComboBox().setForeground(new Color(102,102,102));
                MeldaLiaDesktopApp.getInstance().getTemplatesComboBox().addItem("Šablóny vytvoríte v hornom menu Správy");
            } else {
                MeldaLiaDesktopApp.getInstance().getTemplatesComboBox().setForeground(new Color(0,0,0));
                MeldaLiaDesktopApp.getInstance().getTemplatesComboBox().addItem("Tu môžete vybrať šablónu");
            }
            
            while(iter.hasNext())
            {
                SMSTemplate t = iter.next();
                // Each row stores the entity object itself, not its text, so later code can find a
                // row by object identity and cast the cell back to SMSTemplate.
                model.addRow(new SMSTemplate[]{ t });
                
                MeldaLiaDesktopApp.getInstance().getTemplatesComboBox().addItem(t);
            }
            
        } catch(Exception e) {
            e.printStackTrace();
            // Any failure during loading is reported through the main window's fatal-error
            // message, leaving the table empty.
            MeldaLiaDesktopApp.getInstance().showFatalErrorMessage("Chyba načítania", "Šablóny sa nepodarilo načítať z databázy.");
        }
    }
    
    
    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jLabel9 = new JLabel();
        jLabel4 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTable1 = new JTable();
        jLabel3 = new JLabel();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jScrollPane3 = new JScrollPane();
        jTextArea1 = new JTextArea();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jSpinner1 = new JSpinner();
        jLabel7 = new JLabel();

        setLayout(new BorderLayout());

        jPanel1.setBackground(new Color(2, 0, 23));
        jPanel1.setLayout(new AbsoluteLayout());

        jLabel1.setIcon(new ImageIcon(getClass().getResource("/sk/meldalia/desktopapp/images/meldalia_logo.png"))); // NOI18N
        jPanel1.add(jLabel1, new AbsoluteConstraints(160, 10, -1, -1));

        jLabel9.setFont(new Font("Tahoma", 0, 13));
        jLabel9.setForeground(new Color(238, 238, 238));
        jLabel9.setHorizontalAlignment(SwingConstants.LEFT);
        jLabel9.setText("Zoznam šablón");
        jPanel1.add(jLabel9, new AbsoluteConstraints(10, 90, 220, 20));

        jLabel4.setFont(new Font("Tahoma", 1, 20));
        jLabel4.setForeground(new Color(204, 204, 204));
        jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel4.setText("Šablóny");
        jPanel1.add(jLabel4, new AbsoluteConstraints(10, 30, 140, -1));

        jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        jTable1.setFont(new Font("Tahoma", 0, 13));
        // Single read-only column whose cells hold SMSTemplate objects once refreshView has run;
        // the null rows are only placeholders.
        jTable1.setModel(new DefaultTableModel(
            new Object [][] {
                {null},
                {null},
                {null},
                {null}
            },
            new String [] {
                "Text správy"
            }
        ) {
            boolean[] canEdit = new boolean [] {
                false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        // Single selection keeps valueChanged dealing with at most one row.
        jTable1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTable1.getTableHeader().setResizingAllowed(false);
        jTable1.getTableHeader().setReorderingAllowed(false);
        jScrollPane1.setViewportView(jTable1);

        jPanel1.add(jScrollPane1, new AbsoluteConstraints(10, 110, 310, 90));

        jLabel3.setFont(new Font("Tahoma", 0, 13));
        jLabel3.setForeground(new Color(204, 204, 204));
        jLabel3.setText("dní");
        jPanel1.add(jLabel3, new AbsoluteConstraints(290, 340, -1, -1));

        jButton1.setText("Uložiť úpravy");
        jButton1.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton1, new AbsoluteConstraints(120, 208, 110, -1));

        jButton2.setFont(new Font("Tahoma", 1, 11));
        jButton2.setText("Vytvoriť novú");
        jButton2.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton2, new AbsoluteConstraints(199, 88, 120, -1));

        jButton3.setText("Zmazať");
        jButton3.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton3, new AbsoluteConstraints(239, 208, 80, -1));

        jScrollPane3.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        jTextArea1.setEditable(false);
        jTextArea1.setColumns(20);
        jTextArea1.setFont(new Font("Tahoma", 2, 12));
        jTextArea1.setForeground(new Color(153, 153, 153));
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(5);
        jTextArea1.setTabSize(5);
        jTextArea1.setText("Vyberte sablonu");
        jTextArea1.setMargin(new Insets(5, 5, 5, 5));
        jScrollPane3.setViewportView(jTextArea1);

        jPanel1.add(jScrollPane3, new AbsoluteConstraints(10, 230, 310, 90));

        jLabel5.setFont(new Font("Tahoma", 0, 13));
        jLabel5.setForeground(new Color(238, 238, 238));
        jLabel5.setText("Úprava šablóny");
        jPanel1.add(jLabel5, new AbsoluteConstraints(10, 210, -1, -1));

        jLabel6.setFont(new Font("Tahoma", 0, 13));
        jLabel6.setForeground(new Color(204, 204, 204));
        jLabel6.setText("Prednastaviť načasovanie odoslania o");
        jPanel1.add(jLabel6, new AbsoluteConstraints(20, 340, -1, -1));

        jSpinner1.setFont(new Font("Tahoma", 0, 13));
        // Starts at 0 with a minimum of 0, no maximum and a step of 1; it stays disabled until a
        // template is selected.
        jSpinner1.setModel(new SpinnerNumberModel(0, 0, null, 1));
        jSpinner1.setEnabled(false);
        jPanel1.add(jSpinner1, new AbsoluteConstraints(238, 337, 50, -1));

        jLabel7.setFont(new Font("sansserif", 2, 10)); // NOI18N
        jLabel7.setForeground(new Color(142, 142, 142));
        jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
        // Initial text only; updateCharCount overwrites it on every document change.
        jLabel7.setText("160/1");
        jPanel1.add(jLabel7, new AbsoluteConstraints(277, 320, 40, -1));

        add(jPanel1, BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Creates a template with default text and a delay of 0 days, stores it, reloads the view and
     * then selects the new row so it opens in the editor.
     */
    private void jButton2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        try {
            EntityManager em = MeldaLiaPersistence.getInstance().getEntityManager();
            SMSTemplate template = new SMSTemplate();
            
            template.setText("Sem napiste text novej sablony");
            template.setDelayFromNowInDays(0);
            
            synchronized (em) {
                em.getTransaction().begin();
                em.persist(template);
                em.getTransaction().commit();
            }
            
            // refreshView reloads from the database; the identity check below relies on the query
            // returning the same managed instance that was just persisted within this persistence
            // context.
            this.refreshView();
            
            
            int position = 0;
            DefaultTableModel model = (DefaultTableModel) this.jTable1.getModel();
             
            for(int i=0; i < model.getRowCount(); i++)
            {
                if (model.getValueAt(i, 0) == template)
                {
                   // Selecting the row fires valueChanged, which fills the editor with the new
                   // template.
                   this.jTable1.getSelectionModel().setSelectionInterval(i,i); 
                   break;
                }
            }

        } catch(Exception e) {
           e.printStackTrace();
           // The rollback has its own try so that a failure there still lets the user see the
           // error dialog.
           try {
               synchronized (MeldaLiaPersistence.getInstance().getEntityManager()) {
                   if(MeldaLiaPersistence.getInstance().getEntityManager().getTransaction().isActive())
                   {
                       MeldaLiaPersistence.getInstance().getEntityManager().getTransaction().rollback();
                   }
               }
           } catch(Exception ex) { ex.printStackTrace(); }
           JOptionPane.showMessageDialog(this, "Šablónu sa nepodarilo vytvoriť.", "Chyba ukladania", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jButton2ActionPerformed

    /**
     * Writes the editor contents back into the selected entity, commits, reloads and reselects the
     * same template.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        if (this.selectedTemplate == null)
        {
            JOptionPane.showMessageDialog(this, "Vyberte najskôr šablónu, ktorú chcete upraviť.", "Chyba ukladania", JOptionPane.ERROR_MESSAGE);
        } else {
            this.selectedTemplate.setText(this.jTextArea1.getText());
            // The spinner's number model holds Integer values, so the cast matches the entity
            // setter.
            this.selectedTemplate.setDelayFromNowInDays((Integer)this.jSpinner1.getValue());
            
            try {
                EntityManager em = MeldaLiaPersistence.getInstance().getEntityManager();
                synchronized (em) {
                    em.getTransaction().begin();
                    // The entity is already managed, so the commit is what writes the changed
                    // fields to the database.
                    em.persist(this.selectedTemplate);
                    em.getTransaction().commit();
                }
                
                // Kept in a local because refreshView clears the selection, and valueChanged then
                // sets selectedTemplate to null.
                SMSTemplate currentSelected = this.selectedTemplate;
                this.refreshView();
                
                DefaultTableModel model = (DefaultTableModel) this.jTable1.getModel();
                 
                for(int i=0; i < model.getRowCount(); i++)
                {
                    // Object identity finds the reloaded row; for example, if the edited template
                    // is now at index 2, row 2 is selected and valueChanged loads it again.
                    if (model.getValueAt(i, 0) == currentSelected)
                    {
                       this.jTable1.getSelectionModel().setSelectionInterval(i,i); 
                       break;
                    }
                }                
                
                MeldaLiaDesktopApp.getInstance().showBubbleTooltip(jButton1,"Šablóna bola uložená");
                
            } catch(Exception e) {
                e.printStackTrace();
                try {
                    synchronized (MeldaLiaPersistence.getInstance().getEntityManager()) {
                        if(MeldaLiaPersistence.getInstance().getEntityManager().getTransaction().isActive())
                        {
                            MeldaLiaPersistence.getInstance().getEntityManager().getTransaction().rollback();
                        }
                    }
                } catch(Exception ex) { ex.printStackTrace(); }
                JOptionPane.showMessageDialog(this, "Šablónu sa nepodarilo uložiť.", "Chyba ukladania", JOptionPane.ERROR_MESSAGE);
            }
        }
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Deletes the selected template in a transaction and reloads the list; the editor falls back
     * to the placeholder.
     */
    private void jButton3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        if (this.selectedTemplate == null)
        {
            JOptionPane.showMessageDialog(this, "Vyberte najskôr šablónu, ktorú chcete zmazať.", "Chyba mazania", JOptionPane.ERROR_MESSAGE);
        } else {
            try {
                EntityManager em = MeldaLiaPersistence.getInstance().getEntityManager();
                synchronized (em) {
                    em.getTransaction().begin();
                    em.remove(this.selectedTemplate);
                    em.getTransaction().commit();
                }
                // Cleared right after the commit so the removed entity is not used again, even
                // before refreshView resets the selection.
                this.selectedTemplate = null;
                this.refreshView();
            } catch(Exception e) {
                e.printStackTrace();
                try {
                    synchronized (MeldaLiaPersistence.getInstance().getEntityManager()) {
                        if(MeldaLiaPersistence.getInstance().getEntityManager().getTransaction().isActive())
                        {
                            MeldaLiaPersistence.getInstance().getEntityManager().getTransaction().rollback();
                        }
                    }
                } catch(Exception ex) { ex.printStackTrace(); }
                JOptionPane.showMessageDialog(this, "Šablónu sa nepodarilo zmazať.", "Chyba mazania", JOptionPane.ERROR_MESSAGE);
            }
        }
    }//GEN-LAST:event_jButton3ActionPerformed

    
    /**
     * Called on every selection-model change, including the clearing done by refreshView; row -1
     * means nothing is selected.
     */
    public void valueChanged(ListSelectionEvent e) {
        int selectedRow = this.jTable1.getSelectedRow();
        
        if (selectedRow == -1)
        {
            Font currentFont = this.jTable1.getFont();
            // Placeholder font uses the table's font family and size, in italic.
            Font newFont = new Font(currentFont.getFamily(), Font.ITALIC, currentFont.getSize());
            
            this.jTextArea1.setFont(newFont );
            this.jTextArea1.setForeground(templateNotSelectedColor);
            this.jTextArea1.setText(templateNotSelectedText);
            this.jTextArea1.setEditable(false);

            this.selectedTemplate = null;
            
            this.jSpinner1.setValue(0);
            this.jSpinner1.setEnabled(false);

             // The early return keeps the template-loading branch from running with an invalid row
             // index.
             return;
        }
        
        // Safe only because refreshView fills every cell with an SMSTemplate; a leftover null
        // placeholder row would yield null here.
        SMSTemplate template = (SMSTemplate) this.jTable1.getValueAt(selectedRow, 0);
        
        Font currentFont = this.jTable1.getFont();
        Font newFont = new Font(currentFont.getFamily(), Font.PLAIN, currentFont.getSize());

        this.jTextArea1.setFont(newFont);        
        this.jTextArea1.setForeground(Color.black);
        this.jTextArea1.setText(template.getText());
        this.jTextArea1.setEditable(true);

        
        this.jSpinner1.setValue(template.getDelayFromNowInDays());
        this.jSpinner1.setEnabled(true);

        // Assigned last, after the text area and spinner have been loaded with this template's
        // values.
        this.selectedTemplate = template;
    }

    /**
     * Shows the length string that MeldaLiaCustomApi computes from the current text area contents.
     */
    private void updateCharCount()
    {
        jLabel7.setText(MeldaLiaCustomApi.getMessageLengthAsString(jTextArea1.getText()));
    }
    
    private void fixMessageText()
    {
        // The main window supplies the corrected text; nothing changes when the result equals the
        // current text.
        String newText = MeldaLiaDesktopApp.getInstance().fixMessageText(jTextArea1.getText());
        
        if (!newText.equals(jTextArea1.getText()))
        {
            // Deferred because a Swing Document cannot be modified from inside its own listener
            // notification; the later setText fires the listeners again.
            EventQueue.invokeLater(new Runnable()
            {
                public void run(){ jTextArea1.setText(newText); }                
            });
            
            MeldaLiaDesktopApp.getInstance().showBubbleTooltip(jTextArea1,"Nahradili sme nepodporované znaky");
        }
    }    
    
    /**
     * Insert, remove and attribute-change events all do the same two steps: sanitise first, then
     * count.
     */
    public void insertUpdate(DocumentEvent e) {
        fixMessageText();
        updateCharCount();
    }

    /**
     * Deletions can also change the count, so they go through the same sanitise-and-count steps as
     * inserts.
     */
    public void removeUpdate(DocumentEvent e) {
        fixMessageText();
        updateCharCount();
    }

    /**
     * Handled the same way as inserts and removals, so every kind of document notification leads
     * to one sanitise check and one label update.
     */
    public void changedUpdate(DocumentEvent e) {
        fixMessageText();
        updateCharCount();
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButton1;
    /**
     * "Vytvoriť novú" button; its handler creates and selects a new template.
     */
    private JButton jButton2;
    /**
     * "Zmazať" button; its handler deletes selectedTemplate.
     */
    private JButton jButton3;
    private JLabel jLabel1;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    /**
     * Length label next to the text area, rewritten by updateCharCount.
     */
    private JLabel jLabel7;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane3;
    /**
     * Delay in days copied into the template on save; enabled only while a template is selected.
     */
    private JSpinner jSpinner1;
    /**
     * Template list whose cells hold entity objects; its selection drives valueChanged.
     */
    private JTable jTable1;
    /**
     * Editor for the selected template's text; it is read-only and shows the placeholder while
     * nothing is selected.
     */
    private JTextArea jTextArea1;
    // End of variables declaration//GEN-END:variables
}
