/*
 * Forwards only the first dialog click to onSingleClick; the flag is never reset, so every later
 * click on this instance is ignored.
 */
package com.lanribex.lib.layout.view;

import android.content.DialogInterface;

public abstract class SingleDialogOnClickListener implements DialogInterface.OnClickListener

{
    private boolean clicked = false;

    @Override public void onClick(DialogInterface dialog, int which)
    {
        if (clicked == false)
        {
            clicked = true;
            onSingleClick(dialog, which);
        }

    }

    public abstract void onSingleClick(DialogInterface dialog, int which);
}
