import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

//主要的游戏逻辑
public class GameCanvas extends FullCanvas 
{

    Player[] players = new Player[4];
    int rightHeld = 240;
    short[] cellData=new short[450];
    byte mode;
    short[][] tileMap;
    int mapWidth;
    int mapHeight;
    int cameraX;
    int cameraY;
    byte level;
    byte playerIndex;
    byte playerCount;
    byte cursor;
    boolean flagAlpha;
    boolean flagBeta;
    boolean attacking;
    boolean bonusPending;
    byte difficulty=1;
    byte phase=0;
    byte difficulty2=0;
    byte actionIndex=0;

    boolean dialogOpen3;
    byte choice;
    boolean dialogOpen;
    byte[] cardIds = new byte[4];
    byte[] actionStates = new byte[4];
    boolean initialized=false;

    GameLoopThread engine;
    Image background;
    Image[] cardImages;
    Image bannerImage;
    Image iconImage;
    Image bloodBarImage;
    String message;
    int downHeld=0;
    int bonusCount=0;
    int damageDealt=0;
    int rightHeld2=0;
    int counter=0;
    int bossKills=0;
    int frame2=0;
    int key1Held=0;
    int coinCount=0;
    int gemCount=0;
    int turnCount=0;
    int rightPressed=0;
    int downPressed=0;
    int delayTimer=0;
    int shakeOffset=0;
    int fadeAlpha=0;
    int extraCounter=0;
    int dialogIndex=0;
    int enemyCount=0;
    int itemCount2=0;
    int bulletCount=0;
    int key3=0;
    String[] messages =new String[99];
    byte[] levelCleared=new byte[99];
    int gameState=0;
    int lives=6;
    protected boolean dialogOpen2=false;
    String[] saveNames =new String[4];
    int drawY=0;
    byte actorA=0;
    byte bonus=0;
    byte subState=0;
    boolean ended =false;
    boolean busy=false;
    int delay2=0;
    int deltaX=0;
    byte direction =-1;
    boolean isLocked =false;
    byte actionPhase =0;
    byte effectIndex=0;
    boolean paused = false;
    byte attackPhase2 =0;
    byte ambientType =0;

    byte attackStep =-1;
 
    public int activeFlag;
    boolean loaded;

    int emptySlots=0;

    /**
     * Only sets flags, which the game loop reads later. Each direction sets two fields: one
     * mirrors whether the key is held, and keyReleased clears it. The other latches the press
     * until resetKeys runs.
     */
    public void keyPressed(int i)
    {
        // -6: left soft key, -5: select key, -7: right soft key
        if(i==-6)
        {
            shakeOffset =1;
        }
        else if (i == -5)
        {
            fadeAlpha =1;
            bossKills =1;
        }
        else if(i==-7)
        {
            extraCounter =1;
        }
        else
        {
            switch (getGameAction(i))
            {
            case Canvas.UP:
                damageDealt =1;
                turnCount =1;
                break;
            case Canvas.LEFT:
                downHeld=1;
                downPressed =1;
                break;
            case Canvas.RIGHT:
                bonusCount=1;
                delayTimer =1;
                break;
            case Canvas.DOWN:
                rightHeld2 =1;
                rightPressed=1;
                break;
            case Canvas.FIRE:
                bossKills =1;
                fadeAlpha =1;
                break;
            }
            // Digit, star and pound keys report positive codes, while soft keys are negative, so
            // only positive codes are checked against the KEY_ constants.
            if (i > 0) {
                switch (i)
                {
                    case Canvas.KEY_POUND:
                        dialogIndex=1;
                        break;
                    case Canvas.KEY_NUM0:
                        enemyCount=1;
                        break;
                    case Canvas.KEY_NUM1:
                        key1Held=1;
                        itemCount2=1;
                        break;
                    case Canvas.KEY_NUM3:
                        key3=1;
                        gemCount=1;
                        break;
                    case Canvas.KEY_NUM7:
                        coinCount =1;
                        bulletCount=1;break;
                }
            }
        }
    }

    public void keyReleased(int i)
    {
        // The select key clears only its held flag and returns early, so it never reaches the
        // game-action mapping.
        if(i==-5)
        {
            bossKills = 0;
            return;
        }
        switch (getGameAction (i))
        {
        case Canvas.UP:
            damageDealt = 0;
            break;
        case Canvas.LEFT:
            downHeld = 0;
            break;
        case Canvas.RIGHT:
            bonusCount = 0;
            break;
        case Canvas.DOWN:
            rightHeld2 = 0;
            break;
        case Canvas.FIRE:
            bossKills =0;
            break;
        }
        if (i > 0) {
            switch (i)
            {
                case Canvas.KEY_NUM1:
                    key1Held=0;
                    break;
                case Canvas.KEY_NUM3:
                    gemCount=0;
                    break;
                case Canvas.KEY_NUM7:
                    coinCount=0;
                    break ;
            }
        }
    }

    public void resetKeys() {
        turnCount=0;
        rightPressed=0;
        downPressed=0;
        delayTimer=0;
        shakeOffset=0;
        fadeAlpha =0;
        extraCounter =0;
        dialogIndex =0;
        enemyCount=0;
        itemCount2=0;
        bulletCount=0;
        key3=0;
    }

    /**
     * Clears the latched presses and held keys as well, so a key released while the canvas was
     * hidden does not stay stuck down.
     */
    public void showNotify() {
        resetKeys();
        damageDealt=0;
        rightHeld2=0;
        downHeld=0;
        bonusCount=0;
    }

    /**
     * Losing the screen, for example to a call, always pauses the game and its music.
     */
    public void hideNotify() {
        pauseGame();
    }

    public void pauseGame()
    {
        engine.controlMusic(2);
        dialogOpen2 =true;
        
    }

    /**
     * Zeroes every entry before reading, so a missing store, or a failed read, leaves a blank
     * table rather than stale data. Because the catch swallows the error, a short record can leave
     * the table part-loaded.
     */
    void loadScores() {
        for (int i = 0; i < levelCleared.length; i++) {
            levelCleared[i] = 0;
            messages [i] = "";
        }
        try {
            RecordStore database = RecordStore.openRecordStore("simachesave", true);
            RecordEnumeration records = database.enumerateRecords(null, null, true);
            // Each store holds a single record. The enumeration is walked from its end to fetch
            // that record without assuming its record id. An empty store leaves the defaults set
            // above.
            if (records.hasPreviousElement()) {
                int recordId = records.previousRecordId();
                ByteArrayInputStream record = new ByteArrayInputStream(database.getRecord(recordId));
                DataInputStream reader = new DataInputStream(record);

                for (int i = 0; i < levelCleared.length; i++) {
                    levelCleared[i] = reader.readByte();
                    messages [i] = reader.readUTF();
                }
            }
            records.destroy();
            database.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in loadData--" + ex.toString());
        }
    }

    void saveScores() {
        // The table is sorted before it is written, so the stored record is always in ranking
        // order.
        sortScores();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(out);
            for (int i = 0; i < levelCleared.length; i++) {
                writer.writeByte(levelCleared[i]);
                writer.writeUTF(messages [i]);
            }
            byte[] data = out.toByteArray();
            RecordStore database = RecordStore.openRecordStore("simachesave", true);
            RecordEnumeration dbEnum = database.enumerateRecords(null, null, true);
            // Overwrites the existing record if there is one, or adds the first one, so the store
            // never grows past one record.
            dbEnum.reset();
            if (dbEnum.hasNextElement()) {
                database.setRecord(dbEnum.nextRecordId(), data, 0, data.length);
            } else {
                database.addRecord(data, 0, data.length);
            }
            dbEnum.destroy();
            database.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in storeData--" + ex.toString());
        }
    }

    /**
     * Bubble sort, highest levelCleared first, that swaps each entry's message with it so the
     * pairs stay matched. Equal values keep their order.
     */
    void sortScores() {
        for (int backup = 0; backup < levelCleared.length - 1; backup++) {
            for (int i = 0; i < levelCleared.length - 1 - backup; i++) {
                if (levelCleared[i] < levelCleared[i + 1]) {
                    byte tempKills = levelCleared[i];
                    String tempName = messages [i];
                    levelCleared[i] = levelCleared[i + 1];
                    messages [i] = messages [i + 1];
                    levelCleared[i + 1] = tempKills;
                    messages [i + 1] = tempName;
                }
            }
        }
    }

    public void loadMode() {
        try {
            RecordStore database = RecordStore.openRecordStore("simacheModesave", true);
            RecordEnumeration records = database.enumerateRecords(null, null, true);
            if (records.hasPreviousElement()) {
                int recordId = records.previousRecordId();
                ByteArrayInputStream record = new ByteArrayInputStream(database.getRecord(recordId));
                DataInputStream reader = new DataInputStream(record);
                difficulty2 = reader.readByte();
            }
            records.destroy();
            database.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in loadData--" + ex.toString());
        }
    }


    public void saveMode() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(out);
            writer.writeByte(difficulty2);
            byte[] data = out.toByteArray();
            RecordStore database = RecordStore.openRecordStore("simacheModesave", true);
            RecordEnumeration dbEnum = database.enumerateRecords(null, null, true);
            dbEnum.reset();
            if (dbEnum.hasNextElement()) {
                database.setRecord(dbEnum.nextRecordId(), data, 0, data.length);
            } else {
                database.addRecord(data, 0, data.length);
            }
            dbEnum.destroy();
            database.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in storeData--" + ex.toString());
        }
    }



    /**
     * Builds "YYYY-MM-DD HH:MM" with each field zero-padded to two digits. For example, (2, 9, 5,
     * 7) gives "2-09-05 07:..." for the year 2, because only month, day, hour and minute are
     * padded.
     */
    public void setTimestamp(int index, int year, int month, int day, int hour, int minute) {
        String syear = "" + year;
        String smonth = "" + month;
        if (month < 10) {
            smonth = "0" + month;
        } else {
            smonth = "" + month;
        }
        String sday = "" + day;
        if (day < 10) {
            sday = "0" + day;
        } else {
            sday = "" + day;
        }
        String shour = "" + hour;
        if (hour < 10) {
            shour = "0" + hour;
        } else {
            shour = "" + hour;
        }
        String sminute = "" + minute;
        if (minute < 10) {
            sminute = "0" + minute;
        } else {
            sminute = "" + minute;
        }
        saveNames[index] = syear + "-" + smonth + "-" + sday + " " + shour + ":" + sminute;
    }

    public void recordTime(int index) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(new Date(System.currentTimeMillis()));
        // Calendar.MONTH is zero-based
        setTimestamp(index, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(out);
            // All four slot times are rewritten together, so every entry of saveNames must be
            // non-null here. loadTimes fills them with placeholders first.
            for (int i = 0; i < 4; i++) {
                writer.writeUTF(saveNames[i]);
            }
            byte[] data = out.toByteArray();
            RecordStore database = RecordStore.openRecordStore("simachesaveTime", true);
            RecordEnumeration dbEnum = database.enumerateRecords(null, null, true);
            dbEnum.reset();
            if (dbEnum.hasNextElement()) {
                database.setRecord(dbEnum.nextRecordId(), data, 0, data.length);
            } else {
                database.addRecord(data, 0, data.length);
            }
            dbEnum.destroy();
            database.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in storeData--" + ex.toString());
        }
    }


    public void loadTimes() {
        for (int i = 0; i < 4; i++) {
            // Placeholder shown for slots that have never been saved. It is also what remains if
            // the store is empty.
            saveNames[i] = "0000-00-00 00:00";
        }
        try {
            RecordStore database = RecordStore.openRecordStore("simachesaveTime", true);
            RecordEnumeration records = database.enumerateRecords(null, null, true);
            if (records.hasPreviousElement()) {
                int recordId = records.previousRecordId();
                ByteArrayInputStream record = new ByteArrayInputStream(database.getRecord(recordId));
                DataInputStream reader = new DataInputStream(record);
                for (int i = 0; i < 4; i++) {
                    saveNames[i] = reader.readUTF();
                }
            }
            records.destroy();
            database.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in loadData--" + ex.toString());
        }
    }


    public void saveGameSlot(int index) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(out);
            for (int i = 0; i < cellData.length; i++) {
                writer.writeShort(cellData[i]);
            }
            byte[] data = out.toByteArray();
            // Each save slot has its own store, named by the slot index appended to the base name.
            // Slot indices must therefore not collide with the name used by the score store.
            RecordStore database = RecordStore.openRecordStore("simachesave" + index, true);
            RecordEnumeration dbEnum = database.enumerateRecords(null, null, true);
            dbEnum.reset();
            if (dbEnum.hasNextElement()) {
                database.setRecord(dbEnum.nextRecordId(), data, 0, data.length);
            } else {
                database.addRecord(data, 0, data.length);
            }
            dbEnum.destroy();
            database.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in storeData--" + ex.toString());
        }
    }


    public void loadGameSlot(int index) {

        try {
            RecordStore database = RecordStore.openRecordStore("simachesave" + index, true);
            RecordEnumeration records = database.enumerateRecords(null, null, true);
            if (records.hasPreviousElement()) {
                int recordId = records.previousRecordId();
                ByteArrayInputStream record = new ByteArrayInputStream(database.getRecord(recordId));
                DataInputStream reader = new DataInputStream(record);
                // Reads exactly cellData.length shorts. A shorter record throws, and the catch
                // leaves cellData partly overwritten.
                for (int i = 0; i < cellData.length; i++) {
                    cellData[i] = reader.readShort();
                }
            }
            records.destroy();
            database.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("error in loadData--" + ex.toString());
        }
    }


    public boolean isIdle ()
    {
        // True only when no mode, dialog, animation, attack or pause flag is active and gameState
        // is 0 or 1. Any new blocking state must be added here as well.
        if(mode==0&&gameState<=1&&!ended &&actionIndex==0&&delay2==0&& !busy &&!paused &&!dialogOpen3 &&choice==0&&ambientType==0&&attackPhase2==0&&!flagAlpha
                &&!flagBeta&&!attacking&&!bonusPending&&bonus==0&&effectIndex==0&& !dialogOpen &&!isLocked )
            return true;
        return false;
    }


    /**
     * Flattens the game state into cellData in a fixed order that unpackState must read back field
     * for field. Adding or reordering a field here without the same change there shifts every
     * later value. Each player takes 11 + 40 + 4 + 40 = 95 slots, so four players use 380 of the
     * 450 slots after the 7-slot header. That leaves 62 slots, enough for 20 changed-tile triples
     * plus the marker.
     */
    public void packState()
    {
        int pos=0;
        cellData[pos++]=level;
        cellData[pos++]=playerIndex;
        cellData[pos++]=playerCount;
        cellData[pos++]=(short)cameraX;
        cellData[pos++]=(short)cameraY;
        cellData[pos++]=phase;
        cellData[pos++]=difficulty;
        for(int i=0;i<playerCount;i++)
        {
            cellData[pos++]=cardIds[i];
            cellData[pos++]=actionStates[i];
            cellData[pos++]=(short)players[i].phase;
            cellData[pos++]=(short)players[i].intensity;
            cellData[pos++]=(short)players[i].height;
            cellData[pos++]=(short)players[i].gravity;
            cellData[pos++]=(short)players[i].level;
            cellData[pos++]=(short)players[i].charIndex;
            cellData[pos++]=(short)players[i].velocity;
            cellData[pos++]=players[i].speed;
            cellData[pos++]=(short)players[i].step;
            for(int k=0;k<40;k++)
                cellData[pos++]=(short)players[i].cells[k];
            for(int k=0;k<4;k++)cellData[pos++]=(short)players[i].keys[k];
            for(int k=0;k<20;k++)
            {
                cellData[pos++]=(short)players[i].heights[k];
                cellData[pos++]=(short)players[i].longValues[k];
            }

        }

        // changed tiles are stored as (row, column, value) triples
        for(int i=0;i<=mapHeight /32;i++)
            for(int j=0;j<=mapWidth /32;j++)
            {
                // Only tiles above 1000 count as changed and are saved. All others come back from
                // loadMap on load.
                if(tileMap[i][j]>1000)
                {
                    cellData[pos++]=(short)i;
                    cellData[pos++]=(short)j;
                    cellData[pos++]=tileMap[i][j];
                }
            }
        // end-of-data marker
        cellData[pos]=-10018;
    }

    public void unpackState()
    {
        int pos=0;
        level=(byte)cellData[pos++];
        gameState=level;
        playerIndex=(byte)cellData[pos++];
        playerCount=(byte)cellData[pos++];
        // loadMap must run before the tile triples are applied, and gameState must already hold
        // the saved level, so that tileMap is rebuilt at the right size before the saved changes
        // overwrite it.
        loadMap(gameState);
        cameraX=cellData[pos++];
        cameraY=cellData[pos++];
        phase=(byte)cellData[pos++];
        difficulty=(byte)cellData[pos++];
        for(int i=0;i<playerCount;i++)
        {
            cardIds[i]=(byte)cellData[pos++];
            actionStates[i]=(byte)cellData[pos++];
            players[i].phase=(byte)cellData[pos++];
            players[i].intensity=(byte)cellData[pos++];
            players[i].height=cellData[pos++];
            players[i].gravity=cellData[pos++];
            players[i].level=cellData[pos++];
            players[i].charIndex=(byte)cellData[pos++];
            players[i].velocity=(byte)cellData[pos++];
            players[i].speed=cellData[pos++];
            players[i].step=(byte)cellData[pos++];
            for(int k=0;k<40;k++)
                players[i].cells[k]=(byte)cellData[pos++];
            for(int k=0;k<4;k++)players[i].keys[k]=(byte)cellData[pos++];
            for(int k=0;k<20;k++)
            {
                players[i].heights[k]=cellData[pos++];
                players[i].longValues[k]=cellData[pos++];
            }

        }

        // Reads (row, column, value) triples until the -10018 marker written by packState. Java
        // evaluates the three cellData[pos++] operands left to right, so the row, then the column,
        // then the value are read in that order. With no marker the loop runs off the end of
        // cellData.
        while(cellData[pos]!=-10018)
        {
            tileMap[cellData[pos++]][cellData[pos++]]=cellData[pos++];
        }
    }




    static class ImageLoader extends Thread
    {
        private final GameCanvas canvas;

        ImageLoader (GameCanvas canvas)
        {
            this.canvas = canvas;
        }

        /**
         * Clears loading after readPack returns, which lets other code wait on that field until
         * the pack has been read.
         */
        public void run ()
        {
            canvas.readPack("image.pak");
            canvas.loading = 0;
        }
    }
}
