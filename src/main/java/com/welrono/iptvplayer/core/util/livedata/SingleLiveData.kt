/*
 * LiveData that hands each set value to at most one wrapped observer delivery: the first delivery
 * marks it consumed, and later observers or re-subscriptions get nothing until setValue or
 * postValue arms a new value.
 */
package com.welrono.iptvplayer.core.util.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class SingleLiveData<T>(value : T? = null) : MutableLiveData<T>(value) {


    private var isValueAccessed = false
    private fun getValueInternal(): T? {
        if (isValueAccessed) {
            return null;
        }
        isValueAccessed = true
        return super.getValue()
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // A null stored value is never forwarded, because let skips it.
        super.observe(owner, Observer { _: T? ->
            getValueInternal()?.let { observer.onChanged(it) };
        });
    }

    override fun setValue(value: T) {
        isValueAccessed = false;
        super.setValue(value)
    }

    override fun postValue(value: T) {
        isValueAccessed = false;
        super.postValue(value)
    }
}
