/*
 * Collects text for an input field through the platform's edit request. show builds a length-limit
 * message, stores the label, duration, listener and limit on a single static instance, and asks
 * MyMidlet to open the editor. setText records the text typed so far, and notifyClosed hands that
 * text and the duration to the listener, then clears the instance. Only one request is live at a
 * time, because show does nothing while instance is set.
 */
package pmsj.work.dialog;

import engine.util.PaintUtil;

import android.content.Context;
import android.util.Log;
import android.view.View;

import pmsj.work.data.InputHandler;
import game.work.main.MyMidlet;
import game.work.main.GameCanvas;

public final class MessageView extends View
{

    private int             duration;
    private String          title        = new String();
    private String          message      = new String();
    private boolean         handled      = false;
    private String          text         = new String();
    private InputHandler    listener;
    private int             code;
    /**
     * Set by show and cleared by notifyClosed; setText and notifyClosed dereference it, so they
     * belong between a show and its close.
     */
    public static MessageView  instance            = null;

    private MessageView( Context context )
    {
        super( context );
    }

    public static void setText( String text )
    {
        instance.text = text;
        Log.v( "pmsj", "tt " + text.toString() );
    }

    public static void show( String label, int maxLength, int duration, String defaultText,
        InputHandler listener )
    {
        // A second call while a request is open is ignored, and the first listener is kept.
        if ( instance == null )
        {
            GameCanvas.resetInput();
            StringBuffer message = null;
            message = PaintUtil.appendString( message, "不能超过" );
            PaintUtil.appendNumber( message, maxLength );
            PaintUtil.appendString( message, "个字符！" );
            instance = null;

            MessageView v = new MessageView( MyMidlet.instance );
            instance = v;

            v.title = label + ":";
            v.message = message.toString();
            v.text = "";
            v.duration = duration;
            v.listener = listener;
            v.code = maxLength;
            try
            {
                // A failure to send the request is swallowed, so instance stays set and later show
                // calls are ignored until notifyClosed runs.
                MyMidlet.sendEditRequest( label + ":", message.toString(), defaultText,
                    maxLength, duration );
            }
            catch ( Exception ignored )
            {
            }
        }
    }

    public static void notifyClosed()
    {
        if ( instance != null )
        {
            Log.v( "pmsj", "ttttt " + instance.text.toString() );
        }

        instance.listener.setInputText( instance.text.toString(), instance.duration );
        instance = null;
    }

    public final void markHandled()
    {
        this.handled = true;
    }
}
