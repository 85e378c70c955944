/*
 * Builds one menu bar with Edit, Run, View and Help menus, and wires each item to the Controller
 * or to static methods of the screen and trace classes. Shortcuts use the platform's menu
 * modifier. The items go into the menubar field, which getJMenuBar returns; the Menu object
 * itself, though a JMenuBar, holds none of them. update brings the Run text, the step items and
 * the trace items in line with the controller's state. The constructor calls update once, the run
 * action calls it after each toggle, and HexEdit calls it before attaching the bar.
 */
package NKC;

import NKC.hardware.GDP64K_Screen;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class Menu extends JMenuBar
{
    /**
     * Read by update and by the Edit, View and Help actions; the Run actions use the constructor
     * parameter, which is the same object.
     */
    private final Controller controller;

    /**
     * The bar handed to windows; Menu's own JMenuBar contents stay empty.
     */
    private final JMenuBar menubar;
    private final JMenu edit;

    /**
     * These two sit in Edit but are hidden by update whenever the trace window is not visible.
     */
    private final JMenuItem trace_select;
    private final JMenuItem trace_copy;

    private final JMenuItem edit_paste;
    private final JMenuItem edit_screenshot;

    private final JMenu exec;
    private final JMenuItem exec_reset;
    private final JMenuItem exec_run;
    private final JMenuItem exec_stepin;
    private final JMenuItem exec_stepover;
    private final JMenuItem exec_stepout;

    private final JMenu view;
    // Frames
    private final JMenuItem view_hexedit;
    private final JMenuItem view_memmap;
    private final JMenuItem view_trace;
    // Monitor Frame
    private final JMenuItem view_screen;
    private final JMenuItem view_screen_auto;
    private final JMenuItem view_screen_1;
    private final JMenuItem view_screen_2;
    private final JMenuItem view_screen_3;
    private final JMenuItem view_screen_4;

    private final JMenu help;
    private final JMenuItem help_about;

    /**
     * The platform's shortcut mask from the toolkit, Ctrl on most systems and Command on macOS, is
     * shared by every accelerator.
     */
    private final int keyModifier;

    public Menu(Controller control)
    {
        keyModifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        controller = control;

        // common menus
        menubar = new JMenuBar();

        edit = new JMenu("Edit");

            edit_paste = new JMenuItem("Paste to NKC");
            edit_paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, keyModifier));            
            edit_paste.addActionListener(e->
                {
                    controller.pasteClipboard();
                });

            edit_screenshot = new JMenuItem("Take screenshot");
            edit_screenshot.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, keyModifier));
            edit_screenshot.addActionListener(e->
                {
                    GDP64K_Screen.copyScreenToClipboard();
                });

            trace_select = new JMenuItem("Select all");
            trace_select.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, keyModifier));            
            trace_select.addActionListener(e->
                {
                    Trace.selectAll();
                });

            trace_copy = new JMenuItem("Copy selection");
            trace_copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, keyModifier));            
            trace_copy.addActionListener(e->
                {
                    Trace.copySelection();
                });

            edit.add(edit_paste);
            edit.addSeparator();
            edit.add(edit_screenshot);
            edit.addSeparator();            
            edit.add(trace_select);
            edit.add(trace_copy);

        menubar.add(edit);
        
        exec = new JMenu("Run");

            exec_run = new JMenuItem("Start emulation");
            exec_run.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, keyModifier));
            // update runs right after the toggle, so the label and the step items show the new
            // running state.
            exec_run.addActionListener((ActionEvent e) ->
            {
                control.toggleRun();
                update();
            });

            exec_stepin = new JMenuItem("Step in");
            exec_stepin.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, keyModifier));
            exec_stepin.addActionListener((ActionEvent e) ->
            {
                control.doStep();
            });
            
            exec_stepout = new JMenuItem("Step out");
            exec_stepout.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, keyModifier));
            exec_stepout.addActionListener(e->
                {
                    control.doStepOut();
                });
            
            exec_stepover = new JMenuItem("Step over");
            exec_stepover.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, keyModifier));            
            exec_stepover.addActionListener(e->
                {
                    control.doStepOver();
                });

            exec_reset = new JMenuItem("Reset");
            exec_reset.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, keyModifier));            
            // Reset is never disabled by update, so it works whether or not emulation runs.
            exec_reset.addActionListener((ActionEvent e) ->
            {
                control.doReset();
            });
            
            exec.add(exec_run);
            exec.addSeparator();            
            exec.add(exec_stepin);
            exec.add(exec_stepout);
            exec.add(exec_stepover);
            exec.addSeparator();
            exec.add(exec_reset);

        menubar.add(exec);
        
        view = new JMenu("View");

            // Screen
            view_screen = new JMenuItem("Monitor window");
            view_screen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, keyModifier));
            view_screen.addActionListener(e->
                {
                    controller.showMonitorWindow(true);
                });

            // The leading spaces indent the screen choices under Monitor window.
            view_screen_auto = new JMenuItem("    Automatic view");
            view_screen_auto.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, keyModifier));
            view_screen_auto.addActionListener(e->
                {
                    // Every screen item does nothing while gdp is null. The four lock items pass
                    // bases 0x4000 apart, and this item passes -1 instead.
                    if (controller.gdp != null) controller.gdp.setReadBaseOverride(-1);
                });
            
            view_screen_1 = new JMenuItem("    Lock Screen 0");
            view_screen_1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, keyModifier));
            view_screen_1.addActionListener(e->
                {
                    if (controller.gdp != null) controller.gdp.setReadBaseOverride(0x0000);
                });

            view_screen_2 = new JMenuItem("    Lock Screen 1");
            view_screen_2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, keyModifier));
            view_screen_2.addActionListener(e->
                {
                    if (controller.gdp != null) controller.gdp.setReadBaseOverride(0x4000);
                });

            view_screen_3 = new JMenuItem("    Lock Screen 2");
            view_screen_3.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, keyModifier));
            view_screen_3.addActionListener(e->
                {
                    if (controller.gdp != null) controller.gdp.setReadBaseOverride(0x8000);
                });
            
            view_screen_4 = new JMenuItem("    Lock Screen 3");
            view_screen_4.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, keyModifier));
            view_screen_4.addActionListener(e->
                {
                    if (controller.gdp != null) controller.gdp.setReadBaseOverride(0xC000);
                });
            
            // Frames
            view_trace = new JMenuItem("Trace window");
            view_trace.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, keyModifier));
            view_trace.addActionListener(e->
                {
                    controller.showTrace(true);
                });
            
            view_hexedit = new JMenuItem("Hex editor window");
            view_hexedit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, keyModifier));
            view_hexedit.addActionListener(e->
                {
                    controller.showHexEdit(true);
                });
            
            view_memmap = new JMenuItem("Memory map window");
            view_memmap.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, keyModifier));
            view_memmap.addActionListener(e->
                {
                    controller.showMemMap(true);
                });                        

            // Monitor
            view.add(view_screen);
            view.add(view_screen_auto);
            view.add(view_screen_1);
            view.add(view_screen_2);
            view.add(view_screen_3);
            view.add(view_screen_4);
            
            view.addSeparator();
            
            // Frames
            view.add(view_trace);
            view.add(view_hexedit);
            view.add(view_memmap);
        
        menubar.add(view);
        
        help = new JMenu("Help");
            help_about = new JMenuItem("About");
            // The only item with no accelerator.
            help_about.addActionListener(a-> Controller.showAboutDialog());
            help.add(help_about);

        menubar.add(help);

        // Must come last, since update reads the run, step and trace items, which are null until
        // built.
        update();
    }

    public final JMenuBar getJMenuBar()
    {
        return menubar;
    }

    /**
     * While running, the steps are disabled, since they would execute beside the run; reset stays enabled. The
     * trace edit items show only while the trace window is visible.
     */
    public final void update()
    {
        if(controller.isRunning())
        {
            exec_run.setText("Stop emulation");
            exec_stepin.setEnabled(false);
            exec_stepover.setEnabled(false);
            exec_stepout.setEnabled(false);
        }
        else
        {
            exec_run.setText("Start emulation");
            exec_stepin.setEnabled(true);
            exec_stepover.setEnabled(true);
            exec_stepout.setEnabled(true);
        }

        // Checked on every update, so the trace items follow the window only when update is
        // called.
        boolean traceVisible = controller.isTraceVisible();
        trace_select.setVisible(traceVisible);
        trace_copy.setVisible(traceVisible);
    }
}
