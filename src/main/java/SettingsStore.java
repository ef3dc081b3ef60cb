/*
 * Saves progress, player data and settings as three records in one record store, and exists reads
 * each one back into the same static fields. The two methods must write and read the fields in the
 * same order and count. loadTexts fills GameState.texts from the chosen language's resource files.
 * Exceptions are caught in all three methods.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.rms.RecordStore;

// Three records in the host's record store: 0 the progress, 1 the player, 2 the settings;
// and the texts of the chosen language, in three parts.
public final class SettingsStore {
    /**
     * Indexed by ScreenController.languageIndex; files are named /<code>_<part>.txt.
     */
    private static final String[] languages = { "en", "de", "fr", "es", "it" };

    static void save(int record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record 0 holds highestTrack and unlockProgress, then per track the round best, first
            // threshold result, free ride best, and each challenge's score and cleared flag, then
            // 4 slot flags.
            if (record == 0) {
                out.writeInt(Race.highestTrack);
                out.writeInt(Race.unlockProgress);
                for (int track = 0; track < 6; track++) {
                    out.writeInt(Race.bestRoundScores[track]);
                    out.writeInt(Race.thresholdResults[track][0]);
                    out.writeInt(Race.freeRideBests[track]);
                    // The challenge count comes from the array lengths, so reading back needs the
                    // same lengths.
                    for (int challenge = 0; challenge < Race.bestScores[track].length; challenge++) {
                        out.writeInt(Race.bestScores[track][challenge]);
                        out.writeBoolean(Race.courseCleared[track][challenge]);
                    }
                }
                for (int slot = 0; slot < 4; slot++) {
                    out.writeBoolean(ScreenController.unlockedSlots[slot]);
                }
            } else if (record == 1) {
                out.writeInt(ScreenController.savedChoice);
                out.writeUTF(ScreenController.currentPlayerName);
                out.writeInt(ScreenController.playTimeTicks);
                out.writeInt(ScreenController.longestCombo);
                out.writeInt(ScreenController.bestComboGain);
            } else {
                out.writeInt(ScreenController.languageIndex);
                out.writeBoolean(SoundPlayer.enabled);
                out.writeBoolean(Controls.vibrationOn);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("RadikalSnowboard", true);
            try {
                // Record ids start at 1, so empty records fill the store up to id 3 before
                // setRecord. exists treats such an empty record as never saved.
                while (store.getNumRecords() < 3) {
                    store.addRecord(null, 0, 0);
                }
                store.setRecord(record + 1, data, 0, data.length);
            } finally {
                // The store is closed even if setRecord throws; the exception is then dropped and
                // the old record stays.
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // reads the record back into the game's fields; false when it was never saved
    static boolean exists(int record) {
        try {
            // With false, a store that does not exist throws, which ends in a false return.
            RecordStore store = RecordStore.openRecordStore("RadikalSnowboard", false);
            byte[] data = store.getRecord(record + 1);
            store.closeRecordStore();
            if (data == null || data.length == 0) {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (record == 0) {
                Race.highestTrack = in.readInt();
                Race.unlockProgress = in.readInt();
                for (int track = 0; track < 6; track++) {
                    Race.bestRoundScores[track] = in.readInt();
                    Race.thresholdResults[track][0] = in.readInt();
                    Race.freeRideBests[track] = in.readInt();
                    for (int challenge = 0; challenge < Race.bestScores[track].length; challenge++) {
                        Race.bestScores[track][challenge] = in.readInt();
                        Race.courseCleared[track][challenge] = in.readBoolean();
                    }
                }
                for (int slot = 0; slot < 4; slot++) {
                    ScreenController.unlockedSlots[slot] = in.readBoolean();
                }
            } else if (record == 1) {
                ScreenController.savedChoice = in.readInt();
                // The saved choice also becomes the current choice.
                ScreenController.choiceIndex = ScreenController.savedChoice;
                ScreenController.currentPlayerName = in.readUTF();
                ScreenController.playTimeTicks = in.readInt();
                ScreenController.longestCombo = in.readInt();
                ScreenController.bestComboGain = in.readInt();
            } else {
                ScreenController.languageIndex = in.readInt();
                SoundPlayer.enabled = in.readBoolean();
                Controls.vibrationOn = in.readBoolean();
            }
            return true;
        } catch (Exception e) {
            // A read that fails partway keeps the fields already read.
            return false;
        }
    }

    // reads part `part` of the current language's texts: lines of index=text
    static void loadTexts(byte part) {
        try {
            InputStream input = SettingsStore.class.getResourceAsStream(
                    "/" + languages[ScreenController.languageIndex] + "_" + part + ".txt");
            InputStreamReader reader = new InputStreamReader(input, "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = reader.read(); ; c = reader.read()) {
                // End of file also ends a line, so a last line without a newline is still used.
                if (c == '\n' || c == -1) {
                    String text = line.toString();
                    int split = text.indexOf('=');
                    // Example: "12=Start" sets texts[12] to "Start". A line without '=', or one
                    // starting with it, is skipped. A bad index throws and stops the rest of the
                    // part.
                    if (split > 0) {
                        GameState.texts[Integer.parseInt(text.substring(0, split))] = text.substring(split + 1);
                    }
                    line.setLength(0);
                    if (c == -1) {
                        break;
                    }
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            reader.close();
        } catch (Exception e) {
        }
    }
}
