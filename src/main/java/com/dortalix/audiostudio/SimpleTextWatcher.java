/*
 * Supplies empty afterTextChanged and beforeTextChanged, so subclasses implement only
 * onTextChanged.
 */
package com.dortalix.audiostudio;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class SimpleTextWatcher implements TextWatcher {
   public void afterTextChanged(Editable editable) {
   }

   public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
   }
}
