package unnamed;

// Measures characters for App.loadWrappedText; the game's own caller hands one in
public interface CharMeter
{
    // A character's width in pixels
    int measure(char c);
}
