// Number helper for M.

public class S {
    // the whole number that the text holds
    public static int parseInt(String text)
    {
        return Integer.parseInt(text);
    }
}
