/*
 * Backs a property with one preference key, stored through a single static PrefAccessor. The
 * constructor uses the runtime class of the required non-null default to pick one of five shared
 * serializers. Every get and set then goes through that serializer to the matching typed accessor
 * overload, and get passes the stored default along.
 */
package com.au.vm.data.pref;

import com.au.beldelix.app.Assert;
import com.au.vm.data.iface.PropertyDataSource;

/**
 * 采用PrefAccessor提供保存/读取的PropertyDataSource
 */
public class PrefDataSource<T> implements PropertyDataSource<T> {
    private String mPrefKey;
    private T mDefault;

    /**
     * Shared by every instance and read directly by the serializers, so setPrefAccessor must be
     * called before any get or set.
     */
    private static PrefAccessor mPref = null;

    public PrefDataSource(String prefKey, T dfVal) {
        mPrefKey = prefKey;
        mDefault = dfVal;

        // A non-null default is required because its runtime class is what selects the serializer
        // below.
        Assert.assertTrue(mDefault != null);
        ensureSerializer();
    }

    @Override
    public T get() {
        // The raw serializer returns Object, hence the unchecked cast back to T.
        return (T) mSerializer.get(mPrefKey, mDefault);
    }

    @Override
    public void set(T value) {
        mSerializer.set(mPrefKey, value);
    }

    public static void setPrefAccessor(PrefAccessor pref) {
        mPref = pref;
    }

    //******************** Serializer **************************//
    private interface Serializer<T> {
        void set(String prefKey, T value);
        T get(String prefKey, T defaultVal);
    }

    private Serializer mSerializer;

    /**
     * Serializers hold no state of their own, so one instance of each is shared by all data
     * sources.
     */
    private static final Serializer INT_SERIALIZER = new IntSerializer();
    private static final Serializer BOOLEAN_SERIALIZER = new BooleanSerializer();
    private static final Serializer STRING_SERIALIZER = new StringSerializer();
    private static final Serializer LONG_SERIALIZER = new LongSerializer();
    private static final Serializer FLOAT_SERIALIZER = new FloatSerializer();

    /**
     * Checks the default's class in the order Integer, Boolean, Long, Float, then String or
     * CharSequence. For example, a default of 0L lands on LONG_SERIALIZER, while a Double default
     * fails the assertion with its class in the message.
     */
    private void ensureSerializer() {
        if (mDefault instanceof Integer) {
            mSerializer = INT_SERIALIZER;
        } else if (mDefault instanceof Boolean) {
            mSerializer = BOOLEAN_SERIALIZER;
        } else if (mDefault instanceof Long) {
            mSerializer = LONG_SERIALIZER;
        } else if (mDefault instanceof Float) {
            mSerializer = FLOAT_SERIALIZER;
        } else if (mDefault instanceof String || mDefault instanceof CharSequence) {
            mSerializer = STRING_SERIALIZER;
        } else {
            Assert.assertTrueWithMessage(false, "Invalid primitive type:" + mDefault.getClass());
        }
    }

    /**
     * Each serializer only forwards to the typed accessor overload, unboxing the value and default
     * and boxing the result, so a null value given to a numeric or boolean set fails on unboxing.
     */
    private static class IntSerializer implements Serializer<Integer> {
        @Override
        public void set(String prefKey, Integer value) {
            mPref.put(prefKey, value);
        }

        @Override
        public Integer get(String prefKey, Integer defaultVal) {
            return mPref.get(prefKey, defaultVal);
        }
    }

    static class BooleanSerializer implements Serializer<Boolean> {
        @Override
        public void set(String prefKey, Boolean value) {
            mPref.put(prefKey, value);
        }

        @Override
        public Boolean get(String prefKey, Boolean defaultVal) {
            return mPref.get(prefKey, defaultVal);
        }
    }

    static class StringSerializer implements Serializer<String> {
        @Override
        public void set(String prefKey, String value) {
            mPref.put(prefKey, value);
        }

        @Override
        public String get(String prefKey, String defaultVal) {
            return mPref.get(prefKey, defaultVal);
        }
    }

    static class LongSerializer implements Serializer<Long> {
        @Override
        public void set(String prefKey, Long value) {
            mPref.put(prefKey, value);
        }

        @Override
        public Long get(String prefKey, Long defaultVal) {
            return mPref.get(prefKey, defaultVal);
        }
    }

    static class FloatSerializer implements Serializer<Float> {
        @Override
        public void set(String prefKey, Float value) {
            mPref.put(prefKey, value);
        }

        @Override
        public Float get(String prefKey, Float defaultVal) {
            return mPref.get(prefKey, defaultVal);
        }
    }
}
