package com.weltezo.android.polo;

/**
 * Material entry pairing a plain int type with its detail; nothing checks the type.
 */
public class ShuoshuoMaterialInfo {

    public int type;
    public MaterialDetailInfo talkMaterialInfo;

}
