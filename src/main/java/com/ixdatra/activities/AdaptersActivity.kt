/*
 * Shows a list of every partner adapter in PartnerRegistry, each row giving the partner's name and
 * a status label. onCreate loads the adapters first, then builds the ListView around
 * PartnerArrayAdapter, which reads the registry's list when it is constructed. Each row is filled
 * through view binding, and recycled rows are reused.
 */
package com.ixdatra.activities

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.ixdatra.core.databinding.PartnerItemBinding
import com.ixdatra.partners.PartnerAdapter
import com.ixdatra.partners.PartnerRegistry

class AdaptersActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PartnerRegistry.loadAdapters(this)

        val list = ListView(this)
        list.adapter = PartnerArrayAdapter(this)
        list.fitsSystemWindows = true
        setContentView(list)
    }

    private class PartnerArrayAdapter(context: Context) :
        ArrayAdapter<PartnerAdapter>(
            context,
            0,
            PartnerRegistry.adapters
        ) {

        private val inflater by lazy {
            createInflater(context)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val partner = (getItem(position) ?: throw IllegalArgumentException("Required value was null."))
            // Reuse the recycled row's binding when possible, otherwise inflate a new row
            val binding =
                convertView?.let { view -> PartnerItemBinding.bind(view) }
                    ?: PartnerItemBinding.inflate(inflater, parent, false)

            binding.name.text = partner.name
            binding.status.text = partner.describeStatus()

            return binding.root
        }

        private fun createInflater(context: Context): LayoutInflater {
            return LayoutInflater.from(context)
        }

        /**
         * The checks run in order, so isStopped wins: a partner with both flags set shows
         * "Stopped", and one with neither set shows "Idle".
         */
        private fun PartnerAdapter.describeStatus(): String {
            return when {
                isStopped -> "Stopped"
                isStarted -> "Started"
                !isStarted -> "Idle"
                else -> "Unknown"
            }
        }

    }

}
