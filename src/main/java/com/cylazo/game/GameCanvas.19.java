package com.cylazo.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.meteoroid.plugin.vd.DefaultVirtualDevice;

public final class GameCanvas extends Canvas implements Runnable {
    public boolean pressed = false;
    public int dialogIndex;
    public boolean finished;

    @Override
    protected final void pointerDragged(final int x, final int y) {
        if (this.gameMode == 7) {
            menu.dragTo(y);
        } else if (this.gameMode == 17 || this.gameMode == 3) {
            if (this.busy) {
                return;
            }
            // While dialog2 is open and flashTimer is 1, drags are ignored.
            if (this.dialog2 != null && this.flashTimer == 1) {
                return;
            }
            if (this.player != null && this.gameMode == 3) {
                if (!this.locked) {
                    // In mode 3, an unlocked drag is handled as a fresh press at the new point.
                    this.onPointerPressed(x, y);
                    return;
                }
            }
        }
    }

    @Override
    public final void pointerPressed(final int x, final int y) {
        if (this.gameMode != 17 && this.gameMode != 3) {
            this.pressed = true;
            this.pointerX = x;
            this.pointerY = y;
            return;
        }
        this.pressed = true;
        this.pointerX = x;
        this.pointerY = y;
        if (this.busy) {
            final int previousAction = this.action;
            boolean finished;
            if (this.dialogBox == null) {
                finished = true;
            }
            else if (this.isHoverAt(0, 320)) {
                // Parks pointerX at -100, the same value pointerReleased uses when no pointer is
                // down.
                this.pointerX = -100;
                int n2;
                // Pages are size / itemsPerPage, plus one for a partial page. For example, 7 items
                // at 3 per page make 2 + 1 = 3 pages, so pageIndex 2 is the last. An itemsPerPage
                // of zero throws ArithmeticException here.
                if (this.dialogBox.size() % this.itemsPerPage == 0) {
                    n2 = 0;
                }
                else {
                    n2 = 1;
                }
                // On the last page the tap closes the dialog and frees resources 35, 32 and 92.
                // Otherwise it advances one page and leaves the dialog open.
                if (this.pageIndex + 1 >= this.dialogBox.size() / this.itemsPerPage + n2) {
                    this.clearState();
                    this.dialogBox = null;
                    this.busy = false;
                    this.clearEffects();
                    if (!this.busy) {
                        this.releaseResource(35);
                        this.releaseResource(32);
                        this.releaseResource(92);
                    }
                    finished = true;
                }
                else {
                    ++this.pageIndex;
                    this.clearState();
                    finished = false;
                }
            }
            else {
                finished = false;
            }
            // True when no dialog was open or the dialog was just closed. False when it turned a
            // page or the tap fell outside isHoverAt(0, 320).
            this.finished = finished;
        }
        if (this.gameMode == 17) {
            if (!this.busy) {
                if (this.player != null) {
                    // The aim pad accepts only x 84..164 and y 224..314, with bounds exclusive.
                    // The marker is drawn offset by (28, 31) from the touch point, and release
                    // puts it back at (97, 240).
                    if (x > 83 && x < 165 && y > 223 && y < 315) {
                        this.cursorX2 = x - 28;
                        this.cursorY2 = y - 31;
                        if (this.aimSector(x, y) == 1) {
                            this.action = 1;
                        }
                        else if (this.aimSector(x, y) == 2) {
                            this.action = 2;
                        }
                        else if (this.aimSector(x, y) == 3) {
                            this.action = 3;
                            // A rage strike fires only once maxRage exceeds 5, which empties the
                            // meter. Below that, the action is queued in pendingAction, and
                            // release then calls nextWave.
                            if (this.maxRage <= 5) {
                                this.pendingAction = 3;
                            }
                            else {
                                this.maxRage = 0;
                                this.rageLevel = 1;
                            }
                        }
                        else if (this.aimSector(x, y) == 4) {
                            this.action = 4;
                            // Same rule as rage: fourCount must exceed 5 to fire. Otherwise the
                            // action is queued.
                            if (this.fourCount <= 5) {
                                this.pendingAction = 4;
                            }
                            else {
                                this.fourCount = 0;
                                this.comboLevel = 1;
                            }
                        }
                    }
                }
            }
        }
        else if (!this.busy && this.player != null) {
            if (!this.busy) {
                if (this.dialog2 == null || this.flashTimer != 1) {
                    if (this.player != null && this.gameMode == 3) {
                        if (!this.locked) {
                            this.onPointerPressed(x, y);
                        }
                    }
                }
            }
        }
        // Only modes 17 and 3 reach these buttons. The first rectangle hit wins and returns, so
        // the trailing pointer update below runs only when no button was hit.
        if (this.pointInRect(x, y, 445, 218, 35, 102)) {
            this.action = 6;
            this.actionId2 = 1;
            return;
        }
        if (this.pointInRect(x, y, 445, 218, 35, 102)) {
            this.action = 7;
            this.actionId2 = 2;
            return;
        }
        if (this.pointInRect(x, y, 22, 218, 42, 47)) {
            this.action = 49;
            this.actionId2 = 7;
            return;
        }
        if (this.pointInRect(x, y, 181, 236, 46, 45)) {
            this.action = 51;
            this.actionId2 = 8;
            return;
        }
        if (this.pointInRect(x, y, 275, 268, 55, 52)) {
            this.action = 55;
            this.actionId2 = 9;
            return;
        }
        if (this.pointInRect(x, y, 324, 218, 50, 47)) {
            this.action = 57;
            this.actionId2 = 10;
            return;
        }
        if (this.pointInRect(x, y, 364, 264, 60, 57)) {
            this.action = 53;
            this.actionId2 = 11;
            return;
        }
        this.pressed = true;
        this.pointerX = x;
        this.pointerY = y;
    }

    @Override
    public final void pointerReleased(final int x, final int y) {
        if (this.gameMode == 7) {
            menu.endDrag();
        }
        final int[] cooldowns = this.cooldowns;
        // Clears the first four cooldowns, so the array must hold at least four entries.
        this.cooldowns[3] = (cooldowns[2] = (cooldowns[1] = (cooldowns[0] = 0)));
        this.dragging = false;
        this.actionId2 = -1;
        this.cursorX2 = 97;
        this.cursorY2 = 240;
        this.pressed = false;
        this.pointerX = -100;
        this.frameKey = (this.action = 0);
        if (this.gameMode != 17) {
            if (this.gameMode != 3) {
                return;
            }
        }
        if (this.action == 53) {
            this.action = 0;
        }
        if (Math.abs(this.action) == 5 || Math.abs(this.action) == 20) {
            this.action = 0;
        }
        // frameKey receives this press's dialogIndex, then dialogIndex is reset for the next
        // press.
        this.frameKey = this.dialogIndex;
        this.dialogIndex = 0;
        if (this.pendingAction != 0) {
            this.nextWave();
        }
        // Each pointer clears only its own cursor axis. Pointer 0 owns cursorX and pointer 1 owns
        // cursorY.
        if (DefaultVirtualDevice.pointerID == 0) {
            this.cursorX = 0;
        }
        if (DefaultVirtualDevice.pointerID == 1) {
            this.cursorY = 0;
        }
        // The player returns to state 0 only when both cursors are cleared and pixelOffsetX is 1
        // or 2.
        if (this.gameMode == 3 && this.player != null) {
            if (this.player.pixelOffsetX == 1) {
                if (this.cursorX == 0) {
                    if (this.cursorY == 0) {
                        this.changeState(this.player, null, (short) 0);
                        return;
                    }
                }
            }
            if (this.player.pixelOffsetX == 2 && this.cursorX == 0 && this.cursorY == 0) {
                this.changeState(this.player, null, (short) 0);
            }
        }
    }

    @Override
    public final void run() {
        long m_currentTimeMillis2;
        // Any exception, including InterruptedException from sleep, is dropped and the loop
        // restarts. The thread never leaves this method on its own.
        while (true) {
            try {
                while (true) {
                    final long m_currentTimeMsilis = System.currentTimeMillis();
                    this.repaint();
                    this.serviceRepaints();
                    Thread.yield();
                    m_currentTimeMillis2 = System.currentTimeMillis();
                    long n;
                    // Keep frames at least 50 ms apart; twice as long when fastMode is set
                    if (m_currentTimeMillis2 - m_currentTimeMsilis < 50L) {
                        // For example, a frame that took 20 ms waits 30 ms, or 60 ms in fastMode.
                        // A frame of 50 ms or more does not sleep.
                        final long n2 = 50L - (m_currentTimeMillis2 - m_currentTimeMsilis);
                        if (this.fastMode) {
                            n = n2 << 1;
                        }
                        else {
                            n = n2;
                        }
                        Thread.sleep(n);
                    }
                }
            }
            catch (Exception ex) {
            }
        }
    }

    @Override
    public final void showNotify() {
        if (this.gameMode == 3) {
            return;
        }
        // Music is resumed only when the game is not in mode 3 and view 1 is active.
        if (this.activeView != 1) {
            return;
        }
        this.activeView = 1;
        // After a hide, playback resumes at getTurnTime when that is non-negative, and falls back
        // to track 1 otherwise.
        if (this.hideFlag == 1) {
            if (this.getTurnTime() >= 0) {
                this.playMusic(this.getTurnTime());
            }
            else {
                this.playMusic(1);
            }
            this.hideFlag = 0;
        }
        else {
            this.playMusic(1);
        }
        this.lastY = 1;
    }
}
