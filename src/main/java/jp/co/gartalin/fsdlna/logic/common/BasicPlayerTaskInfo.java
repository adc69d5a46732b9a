/*
 * Extends the task record for playback. The inherited numerator holds the seek point and the
 * denominator the duration, so getProgress gives the percentage played. State, volume, mute,
 * metadata and panel changes go only to registered observers that implement PlayerTaskObserver.
 * Each broadcast ends with update so the owning list refreshes the item.
 */
package jp.co.gartalin.fsdlna.logic.common;

import java.util.ArrayList;
import java.util.List;

import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaTaskInfo;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo;
import jp.co.gartalin.fsdlna.logic.PlayerTaskObserver;
import jp.co.gartalin.fsdlna.logic.TaskObserver;

public class BasicPlayerTaskInfo extends BasicDlnaTaskInfo implements PlayerTaskInfo, PlayerTaskObserver {
	private PlayerState mState;
	private DlnaContentInfo mContent;
	private int mVolume;
	private boolean mMute;
	private boolean mHeadSetRemovedFlag;

	@Override
	public String toString() {
		return String.format("%s [%s]", super.toString(), mState);
	}

	public BasicPlayerTaskInfo() {
		super(DlnaTaskInfo.Type.PLAY);
		// A new player starts idle, with seek point and duration both zero.
		mState = PlayerState.IDLE;
	}

	public DlnaContentInfo getTargetContent() {
		return mContent;
	}

	public void setTargetContent(DlnaContentInfo actionContent) {
		mContent = actionContent;
	}

	public long getDuration() {
		return getDenominator();
	}

	public void setDuration(long duration) {
		// Keeps the current seek point and reports the change through setProgress. That call also
		// wakes syncFinish waiters once the seek point reaches the duration.
		super.setProgress(getNumerator(), duration);
	}

	public long getSeekPoint() {
		return getNumerator();
	}

	public void setSeekPoint(long seekPoint) {
		// Example: a duration of 200000 and a seek point of 50000 make getProgress return 25.
		super.setProgress(seekPoint, getDenominator());
	}

	public PlayerState getState() {
		return mState;
	}

	public void setState(PlayerState state) {
		mState = state;
		stateChanged(this, state);
	}

	/**
	 * Pairs with notifyState, so several changes can be made before a single stateChanged
	 * broadcast.
	 */
	public void setStateWithoutNotify(PlayerState state) {
		mState = state;
	}

	public void notifyState() {
		stateChanged(this, mState);
	}

	public int getVolume() {
		return mVolume;
	}

	public void setVolume(int volume) {
		mVolume = volume;
		volumeChanged(this, volume);
	}

	public boolean isMute() {
		return mMute;
	}

	public void setMute(boolean mute) {
		mMute = mute;
		muteChanged(this, mute);
	}

	public boolean isHeadSetRemovedFlag() {
		return mHeadSetRemovedFlag;
	}

	public void setHeadSetRemovedFlag(boolean headSetRemovedFlag) {
		// Stored without any notification.
		mHeadSetRemovedFlag = headSetRemovedFlag;
	}

	public void reloadMetadata() {
		// Requires a target content to be set; the content reloads first so observers read the new
		// metadata.
		getTargetContent().reloadMetadata();
		metadataChanged(this);
	}

	public void stateChanged(PlayerTaskInfo info, PlayerState state) {
		List<TaskObserver> temp = new ArrayList<TaskObserver>(mObserverList);
		for (TaskObserver observer : temp) {
			// Plain TaskObservers are skipped because they lack the player callbacks.
			if (observer instanceof PlayerTaskObserver) {
				((PlayerTaskObserver)observer).stateChanged(info, state);
			}
		}
		update();
	}

	public void volumeChanged(PlayerTaskInfo info, int volume) {
		List<TaskObserver> temp = new ArrayList<TaskObserver>(mObserverList);
		for (TaskObserver observer : temp) {
			if (observer instanceof PlayerTaskObserver) {
				((PlayerTaskObserver)observer).volumeChanged(info, volume);
			}
		}
		update();
	}

	public void muteChanged(PlayerTaskInfo info, boolean mute) {
		List<TaskObserver> temp = new ArrayList<TaskObserver>(mObserverList);
		for (TaskObserver observer : temp) {
			if (observer instanceof PlayerTaskObserver) {
				((PlayerTaskObserver)observer).muteChanged(info, mute);
			}
		}
		update();
	}

	public void metadataChanged(PlayerTaskInfo info) {
		List<TaskObserver> temp = new ArrayList<TaskObserver>(mObserverList);
		for (TaskObserver observer : temp) {
			if (observer instanceof PlayerTaskObserver) {
				((PlayerTaskObserver)observer).metadataChanged(info);
			}
		}
		update();
	}

	public void panelChange(boolean toHide) {
		List<TaskObserver> temp = new ArrayList<TaskObserver>(mObserverList);
		for (TaskObserver observer : temp) {
			if (observer instanceof PlayerTaskObserver) {
				((PlayerTaskObserver)observer).panelChange(toHide);
			}
		}
		update();
	}
}
