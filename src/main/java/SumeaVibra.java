/**
 * Type of GameMIDlet's vibra field, which this game leaves null.
 */
public class SumeaVibra {
}
