package unnamed;

/**
 * The type of GameBoard's timer field; the board holds it and nothing more.
 */
public class AdController {
}
