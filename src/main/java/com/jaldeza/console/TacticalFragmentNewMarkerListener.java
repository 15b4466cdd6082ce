/*
 * Click callback for creating a marker at a fixed map position with a preset kind. It stores the
 * text inputs, the LatLong and the MarkerKind, and forwards them with the dialog and button to
 * TacticalFragment.saveQuickMarker. Unlike the other marker listeners it takes a single kind
 * instead of a spinner and kind array.
 */
package com.jaldeza.console;

import android.content.DialogInterface;
import android.widget.EditText;

import com.tornado.core.model.MarkerKind;

import org.mapsforge.core.model.LatLong;

public final class TacticalFragmentNewMarkerListener implements DialogInterface.OnClickListener {
    public final TacticalFragment fragment;
    public final EditText nameInput;
    public final EditText latInput;
    public final EditText lonInput;
    /**
     * Map point captured at construction; the latitude and longitude inputs are forwarded
     * alongside it.
     */
    public final LatLong position;
    public final MarkerKind kind;
    public final EditText noteInput;
    public final EditText extraInput;

    public TacticalFragmentNewMarkerListener(TacticalFragment tacticalFragment, EditText nameInput,
                                             EditText latInput, EditText lonInput, LatLong position,
                                             MarkerKind kind, EditText noteInput, EditText extraInput) {
        this.fragment = tacticalFragment;
        this.nameInput = nameInput;
        this.latInput = latInput;
        this.lonInput = lonInput;
        this.position = position;
        this.kind = kind;
        this.noteInput = noteInput;
        this.extraInput = extraInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TacticalFragment.saveQuickMarker(this.fragment, this.nameInput,
                this.latInput, this.lonInput, this.position, this.kind, this.noteInput,
                this.extraInput, dialog, which);
    }
}
