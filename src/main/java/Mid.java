/*
 * Runs the game's application lifecycle and switches the display between a campaign menu canvas
 * and a battle canvas. The constructor loads the bitmap font image and five AMR effect players,
 * then shows the menu. startLevel and onLevelEnd swap the canvases, releasing the other canvas's
 * images and requesting garbage collection around each swap. Music and effects depend on
 * soundSetting: 0 plays both, 2 plays only music, 3 plays only effects, and any other value plays
 * neither. The sound setting and the highest unlocked level are each kept as a single int in their
 * own record store, rewritten by deleting and recreating that store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Mid extends MIDlet {
    
    /**
     * display of this midlet
     */
    static Display display;
    
    /**
     * field containing an instance of CampaignCanvas
     */
    private static CampaignCanvas mainCanvas;
    
    /**
     * field containing an instance of BattleScreen
     */
    private static BattleScreen levelCanvas;
    
    /**
     * field indicating sound & music settings
     */
    static int soundSetting = 0;
    
    /**
     * player for the currently played MIDI music sequence
     */
    private static Player midiPlayer;
    
    /**
     * array of AMR sound effect players
     */
    private static Player[] sfxPlayers;
    
    /**
     * field indicating saved level number
     */
    static int savedLevel = 0;

    public Mid()
    {
        // Built before any canvas so the shared font image is loaded first; the instance itself is
        // not kept.
        new BitmapFont(this);
        sfxPlayers = new Player[5];
        final String amr = "audio/AMR";
        // playSound indexes the slots in this order, 0 to 4. One failure skips the remaining loads
        // and leaves those slots null, and playing a null slot then throws inside playSound's try
        // and is only printed.
        try
        {
            InputStream i = getClass().getResourceAsStream("/rifles.amr");
            sfxPlayers[0] = Manager.createPlayer(i, amr);
            i = getClass().getResourceAsStream("/bomb2.amr");
            sfxPlayers[1] = Manager.createPlayer(i, amr);
            i = getClass().getResourceAsStream("/mgun2.amr");
            sfxPlayers[2] = Manager.createPlayer(i, amr);
            i = getClass().getResourceAsStream("/cannon.amr");
            sfxPlayers[3] = Manager.createPlayer(i, amr);
            i = getClass().getResourceAsStream("/missile.amr");
            sfxPlayers[4] = Manager.createPlayer(i, amr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        showMenu();
    }
    
    // create & display instance of CampaignCanvas
    void showMenu()
    {
        display = Display.getDisplay(this);
        // Each call builds a new menu canvas, so any menu state not set afterwards starts fresh.
        mainCanvas = new CampaignCanvas(this);
        display.setCurrent(mainCanvas);
        mainCanvas.repaint();
    }
    
    // called by BattleScreen when the battle has ended
    void onLevelEnd( int level, boolean victory, int screen )
    {
        // Battle images are released before the new menu is built, and the reference is dropped
        // before gc so the battle canvas can be collected.
        levelCanvas.releaseImages();
        showMenu();
        levelCanvas = null;
        System.gc();
        
        // Progress only rises: with savedLevel 3, winning level 1 keeps 3 while winning level 3
        // saves 4. A win on level 5 or above saves nothing.
        if ( victory && level < 5 )
        {
            savedLevel = Math.max( savedLevel, level + 1 );
            saveLevel();
        }
        
        // This runs after showMenu so the value lands on the newly built menu canvas.
        mainCanvas.screenState = screen;
    }
    
    // called by CampaignCanvas after level selection
    void startLevel( int level )
    {
        // Menu images and music are freed before the battle canvas is built, and the game is
        // started before the canvas is shown.
        mainCanvas.releaseImages();
        stopMidi();
        System.gc();
        
        levelCanvas = new BattleScreen( this, level );
        levelCanvas.startGame();
        display.setCurrent( levelCanvas );
    }
    
    public void startApp() {}

    /**
     * Stops the music, releases the canvases and calls notifyDestroyed()
     * @param unconditional flag indicating unconditional exit request
     */
    public void destroyApp(boolean unconditional)
    {
        stopMidi();
        // Each canvas reference may be null, depending on whether a battle or the menu was active.
        if ( null != levelCanvas )
        levelCanvas.stopGame();
        if ( null != mainCanvas )
        mainCanvas.releaseImages();
        mainCanvas = null;
        System.gc();
        notifyDestroyed();
    }    

    public void pauseApp() {}
    
    void playSound( int ix, int volume )
    {
        // ix selects a player in constructor order, 0 to 4.
        if ( 0 == soundSetting || 3 == soundSetting )
        {
            try
            {
                sfxPlayers[ ix ].start();
            }
            catch ( Exception ex ) { ex.printStackTrace(); }
        }
    }
    
    static void playMidi( String filename, int numLoops )
    {
        // display is set by showMenu, which the constructor calls. numLoops goes to setLoopCount,
        // where -1 repeats without end.
        if ( 0 == soundSetting || 2 == soundSetting )
        try
        {
            InputStream i = display.getClass().getResourceAsStream( filename );
            midiPlayer = Manager.createPlayer( i, "audio/midi" );
            midiPlayer.setLoopCount( numLoops );
            midiPlayer.start();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }
    
    static void stopMidi()
    {
        // Returns at once when nothing is playing; a failed stop is ignored so the player is still
        // deallocated, closed and cleared.
        if ( null == midiPlayer ) return;
        try
        {
            midiPlayer.stop();
        }
        catch ( MediaException ex ) {}
        midiPlayer.deallocate();
        midiPlayer.close();
        midiPlayer = null;
    }
    
    static void saveSoundSetting()
    {
        try
        {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( bas );
            dos.writeInt( soundSetting );
            
            try
            {
                // Deleting first leaves the store with a single record; when no store exists the
                // delete throws, and that is ignored.
                RecordStore.deleteRecordStore("o");
            }
            catch(RecordStoreException rse)
            {
            }
            RecordStore rs = RecordStore.openRecordStore( "o", true );
            rs.addRecord( bas.toByteArray(), 0, bas.size() );
            rs.closeRecordStore();
        }
        catch ( Exception ex ) { ex.printStackTrace(); }
    }
    
    static void loadSoundSetting()
    {
        try
        {
            // Opening without create throws when nothing was saved, which leaves soundSetting at
            // its current value. Only the first enumerated record is read.
            RecordStore rs = RecordStore.openRecordStore( "o", false );
            RecordEnumeration re = rs.enumerateRecords( null, null, false );
            ByteArrayInputStream bas = new ByteArrayInputStream( re.nextRecord() );
            DataInputStream dis = new DataInputStream( bas );
            try
            {
                soundSetting = dis.readInt();
            }
            catch(IOException ioe)
            {
            }
            rs.closeRecordStore();
        }
        catch( RecordStoreException rse )
        {
        }
    }
    
    static void saveLevel()
    {
        try
        {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( bas );
            dos.writeInt( savedLevel );
            
            try
            {
                // Deleting first leaves the store with a single record; when no store exists the
                // delete throws, and that is ignored.
                RecordStore.deleteRecordStore("s");
            }
            catch(RecordStoreException rse)
            {
            }
            RecordStore rs = RecordStore.openRecordStore( "s", true );
            rs.addRecord( bas.toByteArray(), 0, bas.size() );
            rs.closeRecordStore();
            dos = null;
            bas = null;
            rs  = null;
        }
        catch ( Exception ex ) { ex.printStackTrace(); }
    }
    
    static void loadLevel()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore( "s", false );
            RecordEnumeration re = rs.enumerateRecords( null, null, false );
            ByteArrayInputStream bas = new ByteArrayInputStream( re.nextRecord() );
            DataInputStream dis = new DataInputStream( bas );
            try
            {
                savedLevel = dis.readInt();
            }
            catch(IOException ioe)
            {
            }
            rs.closeRecordStore();
        }
        catch( RecordStoreException rse )
        {
            // With no saved store, progress starts at level 0.
            savedLevel = 0;
        }
    }
}
