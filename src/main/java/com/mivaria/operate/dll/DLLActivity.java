/*
 * Base activity that, once created, answers asset, class loader, resource and theme lookups from
 * the loaded DLLImplApk singleton instead of its own package. It builds fragments from classes
 * found through that loader.
 */
package com.mivaria.operate.dll;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mivaria.operate.support.app.AbsActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class DLLActivity extends AbsActivity {

    /**
     * False during super.onCreate, so the host package's resources serve the framework setup; true
     * from the end of onCreate onward.
     */
    public boolean dllActive;

    /**
     * 为子类提供生成 Fragment 的方法
     */
    @Override
    public Fragment createFragment(String fragmentClassName) {
        try {
            Class<?> clazz = getImpl().getClassLoader().loadClass(fragmentClassName);
            // Takes the first declared constructor and invokes it with no arguments after making
            // it accessible; the caught reflection failures are printed and give null.
            Constructor<?> constructor = clazz.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            return (Fragment) constructor.newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final DLLImplApk getImpl() {
        return DLLImplApk.singleton();
    }


    @Override
    public AssetManager getAssets() {
        return dllActive ? getImpl().getAssets() : super.getAssets();
    }

    @Override
    public ClassLoader getClassLoader() {
        return dllActive ? getImpl().getClassLoader() : super.getClassLoader();
    }

    @Override
    public Resources getResources() {
        return dllActive ? getImpl().getResources() : super.getResources();
    }

    @Override
    public Resources.Theme getTheme() {
        return dllActive ? getImpl().getTheme(super.getTheme()) : super.getTheme();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dllActive = true;
    }
}
