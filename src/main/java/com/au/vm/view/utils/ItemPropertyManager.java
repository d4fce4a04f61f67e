/*
 * Builds, for each view type, a map from VMItem names to bindable properties. The first item of a
 * type is scanned by reflection: its non-static VMItem fields are recorded, and a template
 * property is created for each, either the field's VMList or a view property built from the
 * field's value. Later items of that type get a new map in which each template view property is
 * cloned and loaded with the item's field values, while list fields are used as they stand.
 * getItemFields exposes the recorded fields so holders can copy values in both directions.
 */
package com.au.vm.view.utils;

import android.util.SparseArray;

import com.au.beldelix.app.Assert;
import com.au.beldelix.reflect.ReflectUtil;
import com.au.beldelix.collection.CollectionUtil;
import com.au.vm.IBindingSupport;
import com.au.vm.VMList;
import com.au.vm.annotation.VMItem;
import com.au.vm.view.BaseViewProperty;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * To take responsibility to scan and maintain all properties of an observable item.
 *
 * For each observable item subclass, all properties associate with views (annotated with
 * {@link VMItem}) will be collected, and cloned after when the adapter
 * is called to create a new data set to show later on.
 */
class ItemPropertyManager {
    /**
     * To cache BaseViewProperty and its corresponding constructor pair.
     */
    private final Map<Class<?>, Constructor<?>> mCachedPropertyConstructors = CollectionUtil.newMap();
    /**
     * To cache the properties bound from the first ObservableItem.
     */
    private final SparseArray<Map<String, IBindingSupport>> mItemDataProperties = new SparseArray<>();
    /**
     * Field lists per view type, keyed by annotation name, created at the first scan.
     */
    private SparseArray<Map<String, Field>> mItemDataFields;

    /**
     * For example, the first call for view type 0 finds no cached map, scans into a new cached map
     * and returns that same map. A second call for type 0 returns a fresh HashMap cloned from it.
     * The first caller therefore holds the template map itself.
     */
    Map<String, IBindingSupport> buildPropertiesFrom(int viewType, final ObservableItem item) {
        Map<String, IBindingSupport> properties = mItemDataProperties.get(viewType);
        if (CollectionUtil.isEmptyMap(properties)) {
            if (null == properties) {
                properties = CollectionUtil.newMap();
                mItemDataProperties.put(viewType, properties);
            }
            scanObservableItemProperties(item, properties);
        } else {
            properties = new HashMap<>();
            clonePropertiesTo(item, mItemDataProperties.get(viewType), properties);
        }
        return properties;
    }

    /**
     * Fields are keyed by annotation name, so two fields sharing a name leave only the one put
     * last. Null properties from createProperty are still put under their name.
     */
    private void scanObservableItemProperties(final ObservableItem item, Map<String, IBindingSupport> properties) {
        properties.clear();
        Map<String, Field> fields;
        if (null == mItemDataFields) {
            mItemDataFields = new SparseArray<>();
        }
        final int viewType = item.getViewType();
        fields = mItemDataFields.get(viewType);
        if (CollectionUtil.isEmptyMap(fields)) {
            fields = new HashMap<>();
            mItemDataFields.put(viewType, fields);
        }
        // Scan all fields from the class of the observable item, and its parent classes to find those annotated by VMItem.
        for (Field field : ReflectUtil.getFieldsUpTo(item.getClass(), ObservableItem.class)) {
            if (ReflectUtil.isStaticModifier(field.getModifiers())) {
                continue;
            }
            VMItem anno = field.getAnnotation(VMItem.class);
            if (null == anno) {
                continue;
            }
            fields.put(anno.name(), field);
        }
        for (Map.Entry<String, Field> entry : fields.entrySet()) {
            final Field field = entry.getValue();
            VMItem anno = field.getAnnotation(VMItem.class);
            final IBindingSupport bp = createProperty(item, anno, field);
            properties.put(entry.getKey(), bp);
        }
    }

    /**
     * Returns null after an assertion when the annotation is unusable. A VMList field must have a
     * VMList type, and a null list field gets a new synchronized list that is not stored back into
     * the field here. A bare BaseViewProperty class is rejected because a concrete property class
     * is required.
     */
    private IBindingSupport createProperty(ObservableItem item, VMItem anno, Field field) {
        if (null == anno.propClass()) {
            Assert.assertTrueWithMessage(false, "The property field " + anno.name() + " must specify a valid propClass.");
            return null;
        }
        if (anno.propClass() == VMList.class) {
            final Class<?> clazz = field.getType();
            if (!VMList.class.isAssignableFrom(clazz)) {
                Assert.assertTrueWithMessage(false, anno.name() + " of class " + item.getClass() + " must be VMList");
                return null;
            }
            final Object obj = ReflectUtil.getFieldValue(item, field);
            if (null == obj) {
                final VMList list = VMList.createSyncArray();
                return list;
            } else {
                return (VMList) obj;
            }
        }

        if (anno.propClass() == BaseViewProperty.class) {
            Assert.assertTrueWithMessage(false, "The property field " + anno.name() + " must specify a valid propClass.");
            return null;
        }
        // anno.propClass() must be corresponding to the field type.
        Object value = ReflectUtil.getFieldValue(item, field);
        BaseViewProperty bp = null;
        try {
            // Constructors are cached by property class alone, so the one found for the first
            // field's type is reused for every later field naming the same property class.
            Constructor constructor = mCachedPropertyConstructors.get(anno.propClass());
            if (constructor == null) {
                // Call the constructor which accepts the same class type as the field.
                Class<?> argClass = field.getType();
                constructor = ReflectUtil.getConstructor(anno.propClass(), new Class[]{argClass});
                if (constructor == null) {
                    Assert.assertTrueWithMessage(false, "Didn't found " + anno.propClass().getName() + "(" + argClass.getName() + ")");
                    return  null;
                }
                constructor.setAccessible(true);
                mCachedPropertyConstructors.put(anno.propClass(), constructor);
            }
            // The field's current value, possibly null, is the constructor's single argument.
            bp = (BaseViewProperty) constructor.newInstance(value);
            return bp;
        } catch (Throwable t) {
            // Any failure is passed on with the annotation text. If that call returns, bp is still
            // null and is returned.
            Assert.rethrowWithMessage(anno.toString(), t);
        }
        return bp;
    }

    /**
     * Clone properties from ItemPropertyManager and add them into a new map.
     */
    private void clonePropertiesTo(final ObservableItem item, Map<String, IBindingSupport> properties, Map<String, IBindingSupport> rst) {
        // Looks up fields by the item's own view type, which must already have been scanned.
        final Map<String, Field> fields = mItemDataFields.get(item.getViewType());
        if (fields == null) {
            Assert.assertTrue(false);
            return;
        }
        for (Map.Entry<String, IBindingSupport> entry : properties.entrySet()) {
            final String propName = entry.getKey();
            final Field field = fields.get(propName);
            if (entry.getValue() instanceof BaseViewProperty) {
                // Cloning keeps the template's property class and setup; only the value comes from
                // the new item.
                BaseViewProperty bp = ((BaseViewProperty) entry.getValue()).clone();
                bp.set(ReflectUtil.getFieldValue(item, field));
                rst.put(propName, bp);
            } else if (entry.getValue() instanceof VMList) { // Here we have specific support for VMList.
                // List properties are shared with the item's field rather than cloned; a null
                // field gets a new empty synchronized list.
                final IBindingSupport bp = (IBindingSupport) ReflectUtil.getFieldValue(item, field);
                if (null == bp) {
                    rst.put(propName, VMList.createSyncArray());
                } else {
                    rst.put(propName, bp);
                }
            } else if (null != entry.getValue()) {
                Assert.assertTrueWithMessage(false,
                        "Unsupported property type : " + entry.getValue().getClass() + " in class " + item.getClass());
            } else {
                Assert.assertTrueWithMessage(false, "Unknown error, probably caused by #createProperty method.");
            }
        }
    }

    /**
     * Null until the given view type has been scanned; holders treat that as an assertion case.
     */
    Collection<Field> getItemFields(int viewType) {
        final Map<String, Field> fields = mItemDataFields.get(viewType);
        return (fields == null) ? null : fields.values();
    }
}
