/*
 * Checks that retainAll with an empty collection clears a VMList built by createArray, and that a
 * bound VMListWatcher hears of the clearing as one change.
 */
package com.au.pritera.collection;

import com.au.vm.VMList;
import com.au.vm.VMListWatcher;
import com.au.vm.view.utils.ObservableItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BaseObservableListTest {

    /** Retaining nothing removes every item, as the List contract says, and tells the observer once. */
    @Test
    public void retainingNothingEmptiesTheList() {
        VMList<ObservableItem> list = VMList.createArray();
        list.add(new ObservableItem());
        list.add(new ObservableItem());
        List<ListChange<ObservableItem>> changes = new ArrayList<>();
        // The watcher only records each change it receives; its bind and unbind callbacks do
        // nothing, and both boolean hooks return false.
        list.bind(new VMListWatcher<ObservableItem>() {
            @Override
            public void onChanged(VMList<ObservableItem> vmList, ListChange<ObservableItem> change) {
                changes.add(change);
            }

            @Override
            public void onBind(VMList<ObservableItem> vmList) {
            }

            @Override
            public void onUnbind(VMList<ObservableItem> vmList) {
            }

            @Override
            public boolean fromUI() {
                return false;
            }

            @Override
            public boolean isTempory() {
                return false;
            }
        });

        // With two items present, the single expected change is a remove of length 2, which covers
        // both items rather than sending one change per item.
        assertTrue(list.retainAll(Collections.emptyList()));
        assertTrue(list.isEmpty());
        assertEquals(1, changes.size());
        assertEquals(ListChange.TYPE_REMOVE, changes.get(0).getType());
        assertEquals(2, changes.get(0).getLength());
    }
}
