/*
 * Wraps six MMAPI MIDI players loaded once from bundled resources, each realized and prefetched so
 * it can start quickly. Every play method checks the static soundOn switch, stops all players,
 * marks its slot in states, rewinds to the start and starts playback. The states array mirrors
 * which player was last started; refreshStates rebuilds it from the players' actual states.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Loads the game's MIDI sounds and plays one at a time
class MusicPlayer {

    /**
     * Static, so one switch mutes every MusicPlayer instance.
     */
    static boolean soundOn = true;
    /**
     * Lets the key-press sound play even while soundOn is false.
     */
    boolean forceSound = false;
    Player backMusic = null;
    Player keyPressSound = null;
    Player overSound = null;
    Player game1Music = null;
    Player game2Music = null;
    Player logoMusic = null;
    /**
     * One entry per player in the order background, key press, over, game 1, game 2, logo; 1 means
     * started.
     */
    byte[] states;

    /**
     * Players must exist before refreshStates can read them, and states must exist before
     * resetStates writes it, hence this order.
     */
    MusicPlayer() {
        loadPlayers();
        states = new byte[6];
        resetStates();
    }

    public void resetStates() {
        for (int i = 0; i < 6; ++i) {
            states[i] = 0;
        }
    }

    /**
     * Expects all six players to be non-null, since it calls getState on each without checks. 300
     * and 400 are the MMAPI Player.PREFETCHED and Player.STARTED values; any other state, such as
     * REALIZED or CLOSED, leaves the entry at 0 from resetStates.
     */
    public void refreshStates() {
        resetStates();
        if (backMusic.getState() == 300) {
            states[0] = 0;
        } else if (backMusic.getState() == 400) {
            states[0] = 1;
        }
        if (keyPressSound.getState() == 300) {
            states[1] = 0;
        } else if (keyPressSound.getState() == 400) {
            states[1] = 1;
        }
        if (overSound.getState() == 300) {
            states[2] = 0;
        } else if (overSound.getState() == 400) {
            states[2] = 1;
        }
        if (game1Music.getState() == 300) {
            states[3] = 0;
        } else if (game1Music.getState() == 400) {
            states[3] = 1;
        }
        if (game2Music.getState() == 300) {
            states[4] = 0;
        } else if (game2Music.getState() == 400) {
            states[4] = 1;
        }
        if (logoMusic.getState() == 300) {
            states[5] = 0;
        } else if (logoMusic.getState() == 400) {
            states[5] = 1;
        }
    }

    /**
     * All six loads share one try block, so a failure on any resource leaves that player and every
     * later one null, and the exception is only printed.
     */
    public void loadPlayers() {
        try {
            backMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/gameBack.mid"), "audio/midi");
            // prefetch needs a realized player, so realize must come first.
            backMusic.realize();
            backMusic.prefetch();
            keyPressSound = Manager.createPlayer(this.getClass().getResourceAsStream("/keyPress.mid"), "audio/midi");
            keyPressSound.realize();
            keyPressSound.prefetch();
            overSound = Manager.createPlayer(this.getClass().getResourceAsStream("/over.mid"), "audio/midi");
            overSound.realize();
            overSound.prefetch();
            game1Music = Manager.createPlayer(this.getClass().getResourceAsStream("/game1.mid"), "audio/midi");
            game1Music.realize();
            game1Music.prefetch();
            game2Music = Manager.createPlayer(this.getClass().getResourceAsStream("/game2.mid"), "audio/midi");
            game2Music.realize();
            game2Music.prefetch();
            logoMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/logo.mid"), "audio/midi");
            logoMusic.realize();
            logoMusic.prefetch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stopAll does not touch states, so entries set by earlier play calls stay 1 until resetStates
     * or refreshStates runs.
     */
    public void playBackground() {
        if (soundOn) {
            try {
                stopAll();
                states[0] = 1;
                // Rewinding makes each call play from the beginning rather than resume where the
                // last stop left off.
                backMusic.setMediaTime(0L);
                backMusic.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void playKeyPress() {
        // Unlike the other play methods, this one also runs when forceSound is set.
        if (soundOn || forceSound) {
            try {
                stopAll();
                states[1] = 1;
                keyPressSound.setMediaTime(0L);
                keyPressSound.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void playOver() {
        if (soundOn) {
            try {
                stopAll();
                states[2] = 1;
                overSound.setMediaTime(0L);
                overSound.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void playGame1() {
        if (soundOn) {
            try {
                stopAll();
                states[3] = 1;
                game1Music.setMediaTime(0L);
                game1Music.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void playGame2() {
        if (soundOn) {
            try {
                stopAll();
                states[4] = 1;
                game2Music.setMediaTime(0L);
                game2Music.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void playLogo() {
        if (soundOn) {
            try {
                stopAll();
                states[5] = 1;
                logoMusic.setMediaTime(0L);
                logoMusic.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each stop has its own try so one failing player does not keep the rest playing; the null
     * checks cover players left unloaded by a failed loadPlayers.
     */
    public void stopAll() {
        if (backMusic != null) {
            try {
                backMusic.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (keyPressSound != null) {
            try {
                keyPressSound.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (overSound != null) {
            try {
                overSound.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (game1Music != null) {
            try {
                game1Music.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (game2Music != null) {
            try {
                game2Music.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (logoMusic != null) {
            try {
                logoMusic.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
