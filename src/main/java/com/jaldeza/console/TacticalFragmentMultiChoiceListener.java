/*
 * Click callback for a conversation multi-choice dialog. It keeps the conversation list, a
 * checked-state array, the label array and a text input, then passes them with the dialog and
 * button index to TacticalFragment.applyConversationChoice.
 */
package com.jaldeza.console;

import android.content.DialogInterface;
import android.widget.EditText;

import com.jaldeza.console.chat.ChatConversation;

import java.util.List;

public final class TacticalFragmentMultiChoiceListener implements DialogInterface.OnClickListener {
    public final TacticalFragment fragment;
    public final List<ChatConversation> items;
    /**
     * Only the array reference is stored, so changes made to it after construction are seen when
     * the click arrives.
     */
    public final boolean[] checked;
    public final String[] labels;
    public final EditText input;

    public TacticalFragmentMultiChoiceListener(TacticalFragment fragment, List<ChatConversation> items, boolean[] checked, String[] labels, EditText editText) {
        this.fragment = fragment;
        this.items = items;
        this.checked = checked;
        this.labels = labels;
        this.input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TacticalFragment.applyConversationChoice(this.fragment, this.items, this.checked, this.labels, this.input, dialog, which);
    }
}
