package com.mivorio.dev879000.app1042425;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    public enum PlayerState {Stopped, Preparing, Playing, Paused}

    public int errorCount;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public PlayerState getState() {
        return PlayerState.Stopped;
    }

    public Playlist getPlaylist() {
        return null;
    }

    public void setPlaylist(Playlist playlist) {
    }

    public void setResumePending(boolean resumePending) {
    }

    public int getCurrentPosition() {
        return -1;
    }

    public int getDuration() {
        return -1;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isStopped() {
        return true;
    }

    public boolean isPrepared() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    public void seekTo(int ms) {
    }

    public Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public String getNowPlayingText() {
        return "";
    }

    public String getPlayAction() {
        return "com.mivorio.dev879000.app1042425.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev879000.app1042425.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev879000.app1042425.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev879000.app1042425.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.mivorio.dev879000.app1042425.audio.action.NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
