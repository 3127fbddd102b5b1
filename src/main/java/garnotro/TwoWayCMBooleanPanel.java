/*
 * Represents a required boolean. Its two buttons share a ButtonGroup, so exactly one stays
 * selected and getValue is never null.
 */
package garnotro;

import javax.swing.ButtonGroup;

class TwoWayCMBooleanPanel extends CMBooleanPanel
{

    public TwoWayCMBooleanPanel()
    {
        ButtonGroup group = new ButtonGroup();
        group.add( trueButton );
        group.add( falseButton );

        trueButton.setSelected( true );
    }

    public Boolean getValue()
    {
        if( trueButton.isSelected() )
            return new Boolean( true );
        else
            return new Boolean( false );
    }

    public void setValue( Boolean value )
    {
        // Null is ignored and leaves the current selection, so null cannot be set and read back.
        if( value == null )
            return;
        if( value.booleanValue() )
        {
            trueButton.setSelected( true );
        }
        else
        {
            // The ButtonGroup deselects the true button automatically.
            falseButton.setSelected( true );
        }

    }

}
