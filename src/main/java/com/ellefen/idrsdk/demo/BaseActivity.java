/*
 * Base for screens built on view binding: a subclass supplies the binding, and its root becomes
 * the content view in onCreate.
 */
package com.ellefen.idrsdk.demo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewbinding.ViewBinding;

/**
 * Shows the binding's root as the content; mBinding lives from onCreate until onDestroy.
 */
public abstract class BaseActivity<VB extends ViewBinding> extends AppCompatActivity {

    protected final String TAG = getClass().getSimpleName();
    protected VB mBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = createViewBinding();
        setContentView(mBinding.getRoot());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropped here so the views are not held after the screen is destroyed; mBinding is null
        // from then on.
        mBinding = null;
    }

    protected abstract VB createViewBinding();
}
