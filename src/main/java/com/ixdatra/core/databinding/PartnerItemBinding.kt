/*
 * Builds a partner row in code instead of from a layout: a vertical LinearLayout holding the name
 * TextView and then the status TextView. inflate stores the binding in the root's tag and bind
 * reads it back, so bind works only on a view that inflate made.
 */
package com.ixdatra.core.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/** One row of the partner list: the adapter's name and its status, built in code. */
class PartnerItemBinding private constructor(val root: LinearLayout, val name: TextView, val status: TextView) {

    companion object {
        @JvmStatic
        fun bind(view: View): PartnerItemBinding = view.tag as PartnerItemBinding

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PartnerItemBinding {
            val context = inflater.context
            val root = LinearLayout(context)
            root.orientation = LinearLayout.VERTICAL
            val binding = PartnerItemBinding(root, TextView(context), TextView(context))
            root.addView(binding.name)
            root.addView(binding.status)
            root.tag = binding
            // With a null parent or attachToParent false, the row stays detached for the caller to
            // add.
            if (attachToParent) parent?.addView(root)
            return binding
        }
    }
}
