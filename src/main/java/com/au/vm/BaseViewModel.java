/*
 * Base class for view models that finds binding-capable fields by reflection and releases them on
 * destroy. scanProperties walks the instance fields of subclasses, wraps plain List values in
 * VMList, writes the wrapper back into the field and caches the result as a set. unbindAll and
 * destroy then call unbindAll on each cached element.
 */
package com.au.vm;

import com.au.beldelix.app.Assert;
import com.au.beldelix.reflect.ReflectUtil;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BaseViewModel {
    private boolean mHasDestroyed;
    private Set<IBindingSupport> mProperties;

    /**
     * Unbinds before setting the flag, then runs the onVMDestroy hook, all under the instance lock
     * that hasDestroyed also uses.
     */
    public synchronized void destroy() {
        unbindAll();
        mHasDestroyed = true;
        onVMDestroy();
    }

    public synchronized boolean hasDestroyed() {
        return mHasDestroyed;
    }

    protected void onVMDestroy() {

    }

    public void unbindAll() {
        scanProperties();
        if (mProperties != null) {
            for (IBindingSupport v : mProperties) {
                v.unbindAll();
            }
        }
    }

    protected boolean isAcceptableField(Class<?> klass) {
        return IBindingSupport.class.isAssignableFrom(klass)
                || VMList.class.isAssignableFrom(klass);
    }

    protected void scanProperties() {
        // Scans once, and later calls reuse the cached set, so values assigned to fields after the
        // first scan are not picked up.
        if (mProperties != null) {
            return;
        }

        List<Field> fields = ReflectUtil.getFieldsUpTo(getClass(), BaseViewModel.class);

        if (fields.isEmpty()) {
            return;
        }

        Object fieldValue;
        IBindingSupport vmObject;

        mProperties = new HashSet<>();

        for (Field field : fields) {
            if (ReflectUtil.isStaticModifier(field.getModifiers())) {
                continue;
            }

            if (!isAcceptableField(field.getType())) {
                continue;
            }
            fieldValue = null;

            try {
                field.setAccessible(true);
                fieldValue = field.get(this);
            } catch (Exception ex) {
                ex.printStackTrace();
                Assert.rethrow(ex);
            }

            if (fieldValue == null) {
                continue;
            }

            vmObject = null;
            // A List value that is not yet a VMList is wrapped and written back so later reads of
            // the field see the wrapper; if the write fails, the wrapper is still tracked.
            if ((fieldValue instanceof List) && !(fieldValue instanceof VMList)) {
                vmObject = new VMList((List) fieldValue);

                try {
                    // replace field with the new value.
                    field.set(this, vmObject);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else if (fieldValue instanceof IBindingSupport) {
                vmObject = (IBindingSupport) fieldValue;
            }

            if (vmObject != null) {
                mProperties.add(vmObject);
            }
        }
    }
}
