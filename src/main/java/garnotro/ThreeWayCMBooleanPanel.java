/*
 * Represents an optional boolean with a true and a false button that are not grouped, so neither
 * may be selected. The action handler keeps at most one selected, and getValue maps the selection
 * to true, false or null. Both methods that change selection detach this listener first and
 * re-attach it afterwards.
 */
package garnotro;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ThreeWayCMBooleanPanel extends CMBooleanPanel implements ActionListener
{

    public ThreeWayCMBooleanPanel()
    {
        trueButton.setSelected( true );

        trueButton.addActionListener( this );
        falseButton.addActionListener( this );
    }

    public Boolean getValue()
    {
        // Only an unambiguous selection gives a value. Both or neither selected gives null.
        if( trueButton.isSelected() && !falseButton.isSelected() )
            return new Boolean( true );

        if( !trueButton.isSelected() && falseButton.isSelected() )
            return new Boolean( false );

        return null;
    }

    public void setValue( Boolean value )
    {
        trueButton.removeActionListener( this );
        falseButton.removeActionListener( this );

        // Null clears both buttons, which getValue reads back as null.
        if( value == null )
        {
            trueButton.setSelected( false );
            falseButton.setSelected( false );
        }
        else if( value.booleanValue() )
        {
            trueButton.setSelected( true );
            falseButton.setSelected( false );
        }
        else
        {
            trueButton.setSelected( false );
            falseButton.setSelected( true );
        }

        trueButton.addActionListener( this );
        falseButton.addActionListener( this );
    }

    public void actionPerformed( ActionEvent e )
    {
        trueButton.removeActionListener( this );
        falseButton.removeActionListener( this );

        // Selecting one button clears the other. If a click leaves the clicked button unselected,
        // both are clear and getValue returns null.
        if( e.getSource() == trueButton )
        {
            if( falseButton.isSelected() )
                falseButton.setSelected( false );
        }
        else if( e.getSource() == falseButton )
        {
            if( trueButton.isSelected() )
                trueButton.setSelected( false );
        }

        trueButton.addActionListener( this );
        falseButton.addActionListener( this );
    }

}
