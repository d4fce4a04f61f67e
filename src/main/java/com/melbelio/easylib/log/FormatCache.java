package com.melbelio.easylib.log;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Format 缓存类
 * @param <F> {@link java.text.Format} subclass
 */
abstract class FormatCache<F extends Format> {
    /**
     * Both caches are shared across threads. ConcurrentHashMap allows lock-free lookups, and
     * putIfAbsent keeps a single value per key.
     */
    private final ConcurrentMap <CacheKey, F> formatCache = new ConcurrentHashMap<>(7);
    private final ConcurrentMap<CacheKey, String> patternCache = new ConcurrentHashMap<>(7);

    /**
     * 根据给出的 pattern 获取 Format
     * @param pattern 查询的key
     * @param timeZone  时区
     * @param locale  区域
     * @return if not exist, a new format will be created
     */
    public F getFormat(String pattern, TimeZone timeZone, Locale locale) {
        if(pattern == null){
            throw new NullPointerException("pattern must not be null");
        }
        if(timeZone == null){
            timeZone = TimeZone.getDefault();
        }
        if(locale == null){
            locale = Locale.getDefault();
        }
        F format;
        // The key is built after null defaults are filled in, so a null zone and the current
        // default zone share one entry. The default is read at call time.
        CacheKey key = new CacheKey(pattern, timeZone, locale);
        // Under contention createFormat can run more than once for the same key. Only the first
        // result is stored and returned to everyone.
        if((format = formatCache.get(key)) == null){
            format = createFormat(pattern, timeZone, locale);
            F previousValue = formatCache.putIfAbsent(key, format);
            if(previousValue != null){
                // another thread got in before us and created a format for the same key; use their version
                format = previousValue;
            }
        }

        return format;
    }

    /**
     *  根据日期/时间样式获取 Format,
     *  (only works for locales whose DateFormat is a SimpleDateFormat)
     */
    public F getDateTimeFormat(Integer dateStyle, Integer timeStyle, TimeZone timeZone, Locale locale) {
        if(locale == null){
            locale = Locale.getDefault();
        }
        // The time zone is left out of this key because the style pattern depends only on the
        // styles and locale. The zone is applied later in getFormat, which also defaults a null
        // zone.
        CacheKey key = new CacheKey(dateStyle, timeStyle, locale);
        String pattern = patternCache.get(key);
        if(pattern == null){
            try {
                DateFormat formatter;
                if(dateStyle == null){
                    formatter = DateFormat.getTimeInstance(timeStyle, locale);
                } else if(timeStyle == null){
                    formatter = DateFormat.getDateInstance(dateStyle, locale);
                } else {
                    formatter = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
                }
                // toPattern exists only on SimpleDateFormat. A locale whose DateFormat is another
                // class fails this cast, and the caller sees IllegalArgumentException.
                pattern = ((SimpleDateFormat)formatter).toPattern();
                String previous = patternCache.putIfAbsent(key, pattern);
                if(previous != null){
                    // another thread got in before us and created a pattern for the same key; use their version
                    pattern = previous;
                }
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("No date time pattern for locale: " + locale);
            }
        }
        return getFormat(pattern, timeZone, locale);
    }

    /**
     * 根据各项参数创建 Format 子类
     * @return a format object using the specified pattern, time zone, and locale
     */
    protected abstract F createFormat(final String pattern, final TimeZone timeZone, final Locale locale);

    /**
     * Format 缓存, use Object[] as map's key
     */
    private static class CacheKey{
        /**
         * 0 means "not computed yet". Keys whose elements hash to 0 are recomputed on each call
         * and give the same result.
         */
        private int hash;
        private final Object[] args;

        public CacheKey(Object... args){
            this.args = args;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj){
                return true;
            }
            if (!(obj instanceof CacheKey)){
                return false;
            }

            // Equality is element by element, so both the order and the count of the constructor
            // arguments matter.
            return Arrays.equals(this.args, ((CacheKey) obj).args);
        }

        @Override
        public int hashCode() {
            if(hash == 0){
                int result = 0;
                for(Object obj : this.args){
                    if(obj != null){
                        // Null elements are skipped. For args (a, b) the result is hash(a) * 7 +
                        // hash(b), and (null, b) hashes to hash(b).
                        result = result * 7 + obj.hashCode();
                    }
                }
                hash = result;
            }
            return hash;
        }
    }
}
