/*
 * Base adapter for paged views. Subclasses supply the item count, create and remove page objects,
 * and say whether a view belongs to an object. Each ViewGroup overload casts its container to View
 * and forwards to the deprecated View overload, so a subclass may override either one.
 * instantiateItem and destroyItem throw unless one of their overloads is overridden, while the
 * update hooks do nothing by default. Change notices go to two listeners: one package-level
 * observer slot, and any number of observers registered publicly.
 */
package app.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    private final DataSetObservable observable = new DataSetObservable();
    /**
     * This single slot is set only from within the package. It is guarded by this adapter's lock,
     * unlike the observable.
     */
    private DataSetObserver observer;

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object obj);

    public float getPageWidth(int position) {
        return 1.0f;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        return instantiateItem((View) container, position);
    }

    @Deprecated
    public Object instantiateItem(View container, int position) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        destroyItem((View) container, position, object);
    }

    @Deprecated
    public void destroyItem(View container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    public void startUpdate(ViewGroup container) {
        startUpdate((View) container);
    }

    @Deprecated
    public void startUpdate(View container) {
    }

    public void finishUpdate(ViewGroup container) {
        finishUpdate((View) container);
    }

    @Deprecated
    public void finishUpdate(View container) {
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    public Parcelable saveState() {
        return null;
    }

    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        setPrimaryItem((View) container, position, object);
    }

    @Deprecated
    public void setPrimaryItem(View container, int position, Object object) {
    }

    public int getItemPosition(Object object) {
        return -1;
    }

    /**
     * The package-level observer is told first, inside the lock so that a concurrent
     * setDataSetObserver cannot swap it mid-call; every registered observer is told after that.
     */
    public void notifyDataSetChanged() {
        synchronized (this) {
            if (this.observer != null) {
                this.observer.onChanged();
            }
        }
        this.observable.notifyChanged();
    }

    void setDataSetObserver(DataSetObserver observer) {
        synchronized (this) {
            this.observer = observer;
        }
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        this.observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observable.unregisterObserver(observer);
    }
}
