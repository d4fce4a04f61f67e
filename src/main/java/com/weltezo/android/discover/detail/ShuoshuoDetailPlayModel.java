/*
 * Plays the detail page's post and comments under the "shuoshuo_detail" scene, and can link to
 * another scene's player that is already playing the same post. syncFromScene stores that other
 * model and its scene name and copies its play state onto the post. While linked, pausing goes
 * through the other player, replaying the post is handed to it, and its events are accepted here.
 * Stopping, playing a different item or event type 52 for the current item clears the link.
 * setShuoshuoInfo must be called before syncFromScene, because the match is made against the
 * stored post.
 */
package com.weltezo.android.discover.detail;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.au.callevex.PlayEvent;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.player.IPlayable;
import com.weltezo.android.player.model.PlayModel;
import com.weltezo.android.polo.ShuoshuoInfo;

public class ShuoshuoDetailPlayModel extends PlayModel<IPlayable> {
	private PlayModel.SimpleCallback<IPlayable> listener;
	private ShuoshuoInfo shuoshuoInfo;
	private PlayModel syncModel;
	private String sceneName = "";

	public ShuoshuoDetailPlayModel(@NonNull StatArgs statArgs,
								   @NonNull PlayModel.SimpleCallback<IPlayable> callback) {
		super("shuoshuo_detail", "speak_detail", statArgs, callback);
		this.listener = callback;
	}

	public void setShuoshuoInfo(@NonNull ShuoshuoInfo shuoshuoInfo) {
		this.shuoshuoInfo = shuoshuoInfo;
	}

	public void syncFromScene(String sceneName) {
		if (TextUtils.isEmpty(sceneName)) {
			return;
		}
		PlayModel playModel = findModel(sceneName);
		if (playModel == null) {
			return;
		}
		IPlayable target = playModel.getCurrentPlayable();
		// Links only when the other scene's current item is the same post; otherwise nothing
		// changes and this model plays on its own.
		if (target != null && IPlayable.same(target, shuoshuoInfo)) {
			this.syncModel = playModel;
			this.sceneName = sceneName;
			IPlayable tmp = shuoshuoInfo;
			currentPlayable = tmp;
			syncPlayState(target, tmp);
		}
	}

	/**
	 * Pushes state through the playable's setters, which notify its bound views, then tells the
	 * callback so the view model can update the post's screen properties.
	 */
	private void applyPlayState(@NonNull IPlayable target, boolean playing, int progress, long duration) {
		target.playing(playing);
		target.progress(progress);
		target.duration(duration);
		if (listener != null) {
			listener.onPlayableChanged(target);
		}
	}

	private void syncPlayState(IPlayable from, IPlayable to) {
		if (to == null || from == null) {
			return;
		}
		Logger2.log("Sync play state from other scene");
		applyPlayState(to, from.playing(), from.progress(), from.duration());
	}

	@Override
	protected void stopPlayable(IPlayable stopped) {
		// The link is cleared before the base stops the item.
		clearSync();
		super.stopPlayable(stopped);
	}

	@Override
	protected boolean matchesId(String id) {
		// Also accepts events addressed to the linked scene's name; with no link, sceneName is
		// empty.
		return super.matchesId(id) || sceneName.equalsIgnoreCase(id);
	}

	@Override
	public void pauseCurrent() {
		if (syncModel != null) {
			syncModel.pauseCurrent();
		}
		super.pauseCurrent();
	}

	@Override
	public void playItem(@NonNull IPlayable item) {
		// Any item other than the post breaks the link before normal playback.
		if (item != shuoshuoInfo) {
			clearSync();
		} else if (syncModel != null) {
			IPlayable syncTarget = syncModel.getCurrentPlayable();
			if (IPlayable.same(syncTarget, shuoshuoInfo)) {
				// Hands the request to the linked player instead of starting a second playback,
				// mirrors its resulting state onto the post and skips the local play.
				syncModel.playItem(syncTarget);
				syncPlayState(syncTarget, shuoshuoInfo);
				return;
			}
		}
		super.playItem(item);
	}

	@Override
	public void onPlayResponse(PlayEvent event) {
		// When the linked player reports type 52 for the current item's play id, the item is set
		// to not playing at progress 0, the local current item is dropped and the link cleared,
		// all before the base handling runs.
		if (syncModel != null
				&& matchesId(event.url)
				&& !TextUtils.isEmpty(event.key)
				&& currentPlayable != null
				&& event.key.equalsIgnoreCase(currentPlayable.playId())
				&& event.type == 52) {
			applyPlayState(currentPlayable, false, 0, currentPlayable.duration());
			currentPlayable = null;
			clearSync();
		}
		super.onPlayResponse(event);
	}

	private void clearSync() {
		syncModel = null;
		sceneName = "";
	}
}
