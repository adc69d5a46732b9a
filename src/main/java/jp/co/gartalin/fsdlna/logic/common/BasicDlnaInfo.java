/*
 * Root of the info hierarchy. It holds an id and the observable list that owns the item, and
 * defines identity by the id alone. update forwards a change notification to the owning list, so
 * an item can report its own modification to whoever observes that list.
 */
package jp.co.gartalin.fsdlna.logic.common;

import jp.co.gartalin.fsdlna.logic.DlnaInfo;

/**
 *　基本DLNA情報
 *
 */
public abstract class BasicDlnaInfo implements DlnaInfo ,BasicObservableItem {


    private static final long serialVersionUID = -7852161872442192618L;

    /**
     * Assigned through setParent; update depends on it being set.
     */
    protected BasicObservableList<?> mOwner = null;
    protected String mId = null;


    public BasicObservableList<?> getParent() {
        return mOwner;
    }


    public void setParent(BasicObservableList<?> parent){
        mOwner = parent;
    }


    /**
     * Does nothing while the item is not attached to a list.
     */
    public void update() {
        if (mOwner != null) {
            mOwner.update(this);
        }
    }

    /**
     * Empty by default; subclasses may override it.
     */
    public void reloadMetadata() {
    }

    public String getId() {
        return mId;
    }

    protected void setId(String id){
        mId = id;
    }

    /**
     * Only mId takes part, matching equals, so items with equal ids hash alike and every item with
     * a null id hashes to 31.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((mId == null) ? 0 : mId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Because the test is against BasicDlnaInfo, a server info and a renderer info with the
        // same id compare equal. Two items whose ids are both null are also equal.
        if (!(obj instanceof BasicDlnaInfo)) {
            return false;
        }
        final BasicDlnaInfo other = (BasicDlnaInfo) obj;
        if (mId == null) {
            if (other.mId != null) {
                return false;
            }
        } else if (!mId.equals(other.mId)) {
            return false;
        }
        return true;
    }


    @Override
    public abstract String getDisplayName();

}
