/*
 * A text-entry form that collects a hero name of at most four characters and writes it into the
 * engine's heroNames and heroWins tables. Both commands clear the engine's systemPaused flag.
 * While nameEntryOpen is set, they queue screen 11 with slide and page fields reset, start
 * transition phase 2, clear nameEntryOpen and gameFinished, and put the canvas back on the
 * display. Only OK also updates the tables and calls saveScores.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameEntryForm extends Form implements CommandListener {

    Display display = null;
    GameCanvas engine = null;
    Command cancelCommand = null;
    Command okCommand = null;
    TextField nameField = null;
    /**
     * Starts at 1 and is added to any win count already stored under the same name.
     */
    byte wins = 1;
    byte index = 0;

    public NameEntryForm(Display display, GameCanvas engine) {
        super("勇者文书");
        this.display = display;
        this.wins = wins;
        this.engine = engine;
        // MIDP type 2 is Command.BACK and 4 is Command.OK, both at priority 1.
        this.cancelCommand = new Command("取消", 2, 1);
        this.okCommand = new Command("确定", 4, 1);
        // Maximum length 4, with constraint 0 (TextField.ANY) allowing any characters.
        this.nameField = new TextField("勇者，请留下大名！", "", 4, 0);
        this.addCommand(this.cancelCommand);
        this.addCommand(this.okCommand);
        this.setCommandListener(this);
        this.append(this.nameField);
    }

    public void show() {
        this.display.setCurrent(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Cleared on every command, even when nameEntryOpen is false and nothing else happens.
        engine.systemPaused = false;
        if (engine.nameEntryOpen) {
            if (command == cancelCommand) {
                engine.queuedScreen = 11;
                engine.panelSlideDir = 0;
                engine.panelSlide = -1;
                engine.pageIndex = 0;
                engine.transitionPhase = 2;
                engine.nameEntryOpen = false;
                engine.gameFinished = false;
                display.setCurrent(engine);
            }
            if (command == okCommand) {
                if (!engine.nameEntryOpen) {
                    return;
                }
                String string = nameField.getString();
                // An empty or whitespace-only name is replaced by the default player name.
                if (string.trim().length() == 0) {
                    string = "玩家";
                }
                // Find the slot holding this name, or the first empty one
                for (index = 0; index < engine.heroWins.length; ++index) {
                    // A zero win count marks the first free slot, so slots fill in order. With
                    // heroWins {5,3,0,...}, a new name stops at index 2; if the name matches index
                    // 1, wins becomes 1+3=4. The byte cast wraps sums above 127.
                    if (engine.heroWins[index] == 0) break;
                    if (engine.heroNames[index].equals(string)) {
                        wins = (byte)(wins + engine.heroWins[index]);
                        break;
                    }
                }
                // With every slot taken, the new name replaces the last, lowest-ranked one.
                if (index == engine.heroWins.length) --index;
                // The table is not re-sorted; the entry stays in the slot the loop found.
                engine.heroWins[index] = wins;
                engine.heroNames[index] = string;
                engine.queuedScreen = 11;
                engine.panelSlideDir = 0;
                engine.panelSlide = -1;
                engine.pageIndex = 0;
                // Scores are saved before the display switches back to the canvas.
                engine.saveScores();
                engine.transitionPhase = 2;
                engine.nameEntryOpen = false;
                engine.gameFinished = false;
                display.setCurrent(engine);
                return;
            }
        }
    }
}
