/**
 * A script variable, declared by a script's 7 command and saved with the game.
 */
public class StageVar {
    String name;
    int value;
}
