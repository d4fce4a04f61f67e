/*
 * Builds Mask objects from the MaskRes enum, each Mask taking its enum's mId as its id. It returns
 * them as a full list, as lists filtered by the constant-name prefix, as a SparseArray keyed by
 * id, or as a single lookup. Every call creates fresh Mask instances, and nothing is cached
 * between calls.
 */
package com.weltezo.android.module.user.model;

import android.util.SparseArray;

import com.weltezo.android.module.user.pojo.Mask;
import com.weltezo.android.module.user.pojo.Mask.MaskRes;

import java.util.ArrayList;
import java.util.List;

public class MaskFactory {

    public static List<Mask> getAllMasks() {
        List<Mask> maskList = new ArrayList<>();
        for (MaskRes maskRes : MaskRes.values()) {
            maskList.add(new Mask(maskRes.mId, maskRes));
        }
        return maskList;
    }

    public static List<Mask> getMaleMasks() {
        List<Mask> maskList = new ArrayList<>();
        for (MaskRes maskRes : MaskRes.values()) {
            if (maskRes.isMale()) {
                maskList.add(new Mask(maskRes.mId, maskRes));
            }
        }
        return maskList;
    }

    public static List<Mask> getFemaleMasks() {
        List<Mask> maskList = new ArrayList<>();
        for (MaskRes maskRes : MaskRes.values()) {
            if (maskRes.isFemale()) {
                maskList.add(new Mask(maskRes.mId, maskRes));
            }
        }
        return maskList;
    }

    /**
     * Ids arrive in declaration order, 1 to 16 ascending, which suits SparseArray.append, since
     * each key lands past the current largest one.
     */
    public static SparseArray<Mask> getMaskMap() {
        SparseArray<Mask> maskSparseArray = new SparseArray<>();
        for (Mask mask : getAllMasks()) {
            maskSparseArray.append(mask.id, mask);
        }
        return maskSparseArray;
    }

    /**
     * Rebuilds the whole map on each call; an id with no mask, such as 0 or 17, gives null.
     */
    public static Mask getMaskById(int maskId) {
        return getMaskMap().get(maskId);
    }
}
