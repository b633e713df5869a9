package it.mm.android.relaxbeach.audio;

import android.content.Context;

import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.upstream.h_2;
import com.google.android.exoplayer2.upstream.i_2;

import d.b.a.b.d1.s;
import d.b.a.b.d1.x;
import d.b.a.b.s0;

import it.mm.android.relaxbeach.MainActivity;
import it.mm.android.relaxbeach.RelaxApplication;

/**
 * Plays a raw resource through ExoPlayer; volume is stored as a 0..99 level and converted to gain
 * with VolumeCurve.
 */
public class ExoSoundPlayer implements SoundPlayer {

    private s0 exoPlayer;
    private int volume;
    private RawResourceDataSource dataSource;

    public ExoSoundPlayer(Context context, int resId, int volume, boolean paused){
        this.volume = volume;

        exoPlayer = new s0.b_2(context).a();
        try {
            i_2 raw = new i_2(RawResourceDataSource.buildRawResourceUri(resId));
            dataSource = new RawResourceDataSource(RelaxApplication.getContext());
            // The data source is opened here and the factory always hands back this same opened
            // instance.
            dataSource.G(raw);
            h_2.a factory = new h_2.a() {
                @Override
                public h_2 a() {
                    return dataSource;
                }
            };
            x mediaSource = new x.a(factory, d.b.a.b.a1.t.d_2.d_5).a(dataSource.F());
            exoPlayer.M(new s(mediaSource));
            // Volume is set before playback starts so the first samples play at the requested
            // level.
            exoPlayer.T(VolumeCurve.logVolume(volume));
            if(!paused) {
                play();
            }
        } catch (Exception e) {
            MainActivity.analytics.logEvent("errors_mp", "Exception on creation SimpleExoPlayer: " + e.getMessage());
        }
    }

    @Override
    public void setVolume(int value) {
        volume = value;
        exoPlayer.T(VolumeCurve.logVolume(volume));
    }

    @Override
    public int getVolume(){
        return volume;
    }

    @Override
    public void pause() {
        it.mm.android.relaxbeach.R(false);
    }

    @Override
    public void stop() {
        exoPlayer.b();
        exoPlayer.O();
    }

    @Override
    public void play() {
        it.mm.android.relaxbeach.R(true);
    }
}
