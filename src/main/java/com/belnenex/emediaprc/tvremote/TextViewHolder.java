/*
 * Holds a context given at construction and a text view that can be set or replaced later.
 */
package com.belnenex.emediaprc.tvremote;

import android.content.Context;
import android.widget.TextView;

/**
 * Holds a context and a text view.
 */
public final class TextViewHolder{

    private final Context context;
    private TextView textView;


    public TextViewHolder(Context context) {
    	this.context = context;
    }

    
    public void setTextView(TextView textView){
    	this.textView = textView;
    }

}
