package ou.animate;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

import ou.OUAnimatedObject;

/**
 * This is a customised JButton that can be used to provide an animated
 * tooltip.
 */
public abstract class OUAnimatedComponent extends JButton {
    
    
    protected OUAnimatedObject obj;
    private OUAnimatedComponent ac;
    private JLabel tooltip;
    private JToolTip jt;
    private int xOffset, yOffset;
    private Timer tipTimer;
    private boolean alwaysShown;
    
    /**
     * Construct an OUAnimatedComponent.
     */
    public OUAnimatedComponent() {
        initialise();
    }
    
    /** 
    *  Construct an OUAnimatedComponent for the given object.
    * 
    * @param newObj the OUAnimatedObject associated with this component
    */   
    public OUAnimatedComponent(final OUAnimatedObject newObj) {
        obj = newObj;
        initialise();
    }
    
    private void initialise() {
        alwaysShown = false;
        ac = this;
        addFocusListener(new MACFocusListener());
        xOffset = 0;
        yOffset = 0;
        
        //We define the timer so that the tooltip label is visible for
        //as long as defined by the JToolTipManager.

        tipTimer = new Timer(ToolTipManager.sharedInstance().getDismissDelay(), new TimerListener());
        tipTimer.setInitialDelay(ToolTipManager.sharedInstance().getInitialDelay());
        // Repeats let the timer fire twice: first after the initial delay to show the label, then
        // after the dismiss delay to hide it. TimerListener stops it on the second tick.
        tipTimer.setRepeats(true);
        
        setMargin(new Insets(0, 0, 0, 0));
        setBorderPainted(false);
        setOpaque(false);

    }
    /**
     * Getter for the alwaysShown flag
     * 
     * @return the alwaysShown flag
     */
    public boolean isAlwaysShown() {
        return alwaysShown;
    }
    
    /**
     * If we are using this component as an instruction, we don't want it to
     * disappear.
     * 
     * @param as boolean flag indicating if the instruction is always shown
     */
    public void setAlwaysShown(boolean as) {
        alwaysShown = as;
    }
    
    /** 
     * Set the OUAnimatedObject associated with this component
     * @param tmp the OUAnimatedObject to associate with this component
     */
    public void setObject(final OUAnimatedObject tmp)
    {
        obj = tmp;
    }

    
    /** 
     * Get the OUAnimatedObject associated with this component
     * @return the OUAnimatedObject associated with this component
     */
    public OUAnimatedObject getObject()
    {
        return obj;
    }
    
    /**
     * Getter for the tooltip X-offset.
     * 
     * @return the xOffset
     */
    public int getXOffset() {
        return xOffset;
    }


    /**
     * Set the tooltip X-offset for this component.
     * 
     * @param x the xOffset to set
     */
    public void setXOffset(final int x) {
        xOffset = x;
    }


    /**
     * Getter for the tooltip Y-offset.
     * 
     * @return the yOffset
     */
    public int getYOffset() {
        return yOffset;
    }


    /**
     * Set the tooltip Y-offset for this component.
     * 
     * @param y the yOffset to set
     */
    public void setYOffset(final int y) {
        yOffset = y;
    }


    private class MACFocusListener implements FocusListener {
        
        @Override
        public void focusGained(final FocusEvent e) {
            // The tooltip shows only when focus comes from another instance of this class or a
            // subclass, or when alwaysShown is set. Focus with no opposite component shows nothing
            // unless alwaysShown.
            if (ac.getClass().isInstance(e.getOppositeComponent()) || alwaysShown)
            {
                // The label is built once and reused. jt is kept only to measure the text and to
                // copy the tooltip look.
                if (tooltip == null)
                {
                    //We create the tooltip now so that there's no
                    //pause when it gets drawn.
                    
                    jt = ac.createToolTip();
                    tooltip = new JLabel();
                    tooltip.setHorizontalAlignment(SwingConstants.CENTER);
                    tooltip.setOpaque(true);
                    tooltip.setBorder(jt.getBorder());
                    tooltip.setBackground(jt.getBackground());
                    tooltip.setForeground(jt.getForeground());
                    tooltip.setFont(jt.getFont());
                    
                    tooltip.setVisible(false);
                    // Index 0 puts the label first in the parent's z-order, so it paints over its
                    // siblings. This needs the button to be in a parent already.
                    ac.getParent().add(tooltip, 0);
                }
                
                // The tip text goes on jt first so its preferred size fits the current text before
                // the label takes that size.
                jt.setTipText(ac.getToolTipText());
                tooltip.setSize(jt.getPreferredSize());
                tooltip.setText(ac.getToolTipText());
                
                int x;
                
                //We work out where to display the tooltip based on the component's
                //position in the panel, apply the offsets and make sure
                //the tooltip doesn't start left of the panel.
                
                x = ac.getX() + ac.getWidth() - tooltip.getWidth() + xOffset;
                // Right edges are aligned. For example, a button at x=10 with width 40, a tooltip
                // 80 wide and offset 0 gives -30, which is clamped to 0. Only the left side is
                // clamped.
                if (x < 0)
                    x = 0;
                
                // Bottom edges are aligned and yOffset is added, with no vertical clamp.
                tooltip.setLocation(x, ac.getY() + ac.getHeight() - tooltip.getHeight() + yOffset);
                
                //This changes the visibility of the tooltip.
                
                tipTimer.restart();
            }
        }

        @Override
        public void focusLost(final FocusEvent e) {
            if (tooltip != null)
            {
                tooltip.setVisible(false);
                // Stopping the timer keeps a pending tick from showing the label again after focus
                // has gone.
                tipTimer.stop();
            }
        }
    }
    
    
    
    //Causes the tooltip visibility to change
    private class TimerListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Each tick toggles the label: hidden means show it, visible means hide it and end the
            // cycle.
            if (tooltip.isVisible())
            {
                tooltip.setVisible(false);
                tipTimer.stop();
            }
            else
            {
                tooltip.setVisible(true);
                tooltip.repaint();
            }
        }
        
    }
    
}
