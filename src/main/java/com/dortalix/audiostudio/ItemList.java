/*
 * Ordered collection of ChannelState entries with lookup by label; getNames returns the labels in
 * insertion order, matching the list positions.
 */
package com.dortalix.audiostudio;

import java.util.ArrayList;
import java.util.Iterator;

public class ItemList {

    ArrayList<ChannelState> items;

    public ItemList() {
        items = new ArrayList<ChannelState>();
    }

    public void addItem(ChannelState channelState) {
        items.add(channelState);
    }

    public String[] getNames() {
        String[] names = new String[items.size()];

        int i = 0;

        Iterator<ChannelState> iter = items.iterator();

        while (iter.hasNext()) {
            ChannelState channelState = iter.next();
            names[i++] = channelState.getLabel();
        }

        return names;
    }

    /**
     * Returns the first entry whose label equals name, case-sensitively, or null when none matches
     * or the list is empty.
     */
    public ChannelState findByName(String name) {
        if (items.size() == 0)
            return null;

        for (ChannelState channelState : items) {
            if (channelState.getLabel().contentEquals(name))
                return channelState;
        }
        return null;
    }

    public int size() {
        return items.size();
    }

    /**
     * ArrayList.remove(Object) drops only the first equal element.
     */
    public void remove(ChannelState channelState) {
        items.remove(channelState);
    }
}
