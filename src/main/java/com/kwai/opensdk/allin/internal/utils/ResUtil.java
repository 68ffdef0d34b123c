/*
 * Resolves resource names to the resource ids generated for the package that the Context reports.
 * Most getters go through getIdentifier, which asks Resources.getIdentifier for the given resource
 * type and passes the id through filterIdentifier unchanged. Styleable entries go through
 * getResourceId instead, which reads static fields of the nested classes of the package's R class
 * by reflection.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

public final class ResUtil {

    public static final int getId(Context context, String id) {
        return getIdentifier(context, id, "id");
    }

    public static int getString(Context context, String string) {
        return getIdentifier(context, string, "string");
    }

    public static int getColor(Context context, String colorName) {
        return getIdentifier(context, colorName, "color");
    }

    public static int getDrawable(Context context, String drawableName) {
        return getIdentifier(context, drawableName, "drawable");
    }

    public static int getLayout(Context context, String layoutName) {
        return getIdentifier(context, layoutName, "layout");
    }

    public static int getDimen(Context context, String dimenName) {
        return getIdentifier(context, dimenName, "dimen");
    }

    public static int getStyle(Context context, String styleName) {
        return getIdentifier(context, styleName, "style");
    }

    public static int getRaw(Context context, String rawName) {
        return getIdentifier(context, rawName, "raw");
    }

    public static int getAnim(Context context, String animName) {
        return getIdentifier(context, animName, "anim");
    }

    public static int[] getStyleableArray(Context context, String name) {
        // Returns null when the name is not found or the reflection fails.
        return (int[]) getResourceId(context, name, "styleable");
    }

    public static int getStyleable(Context context, String name) {
        // Casting a null lookup result and unboxing it throws NullPointerException, so the name
        // must exist as an int styleable field.
        return (Integer) getResourceId(context, name, "styleable");
    }

    private static Object getResourceId(Context context, String name, String type) {
        String packageName = context.getPackageName();
        // The R class is looked up in the package named by getPackageName; if it is not there,
        // Class.forName throws and null is returned.
        String className = packageName + ".R";
        try {
            Class<?> cls = Class.forName(className);
            // Example: type "styleable" with name "Foo" reads the field Foo of the first nested
            // class whose simple name is "styleable".
            for (Class<?> childClass : cls.getClasses()) {
                String simpleName = childClass.getSimpleName();
                if (simpleName.equals(type)) {
                    for (Field field : childClass.getFields()) {
                        String fieldName = field.getName();
                        if (fieldName.equals(name)) {
                            System.out.println(fieldName);
                            // The field is static, so null is passed as the instance.
                            return field.get(null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    private static int getIdentifier(Context context, String name, String type) {

        Resources resources = context.getResources();
        // Resources.getIdentifier returns 0 when no resource of that name and type exists, and
        // every wrapper hands that 0 on to its caller.
        int id = resources.getIdentifier(name, type, context.getPackageName());

        return filterIdentifier(name, type, id);
    }

    // 直接返回查到的资源id
    private static int filterIdentifier(String name, String type, int id) {
        return id;
    }
}
