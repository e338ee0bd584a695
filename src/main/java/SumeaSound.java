/**
 * Type of GameMIDlet's sound field, which this game leaves null.
 */
public class SumeaSound {
}
