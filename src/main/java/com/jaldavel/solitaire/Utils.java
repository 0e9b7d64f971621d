package com.jaldavel.solitaire;

public class Utils
{
    /**
     * Splits a string on a separator, a single space by default. Tabs become spaces and the
     * remainder is trimmed after each token. "1", tab, "2", two spaces, "3" yields "1", "2", "3",
     * then null. Tokens themselves are not trimmed.
     */
    public static class Tokenizer
    {
        public String s;
        private String sep;
        
        public Tokenizer(String s)
        {
            this.s = s.replace('\t', ' ').trim();
            sep = " ";
        }
        
        public Tokenizer(String s, String separator)
        {
            this.s = s.replace('\t', ' ').trim();
            sep = separator;
        }
        
        /**
         * Get next token, or null if we've run out.
         */
        public String next()
        {
            // Empty input yields one "" token before null.
            if (s == null)
                return null;
            String token = s;
            int pos = s.indexOf(sep);
            
            if (pos == -1)
                s = null;
            else
            {
                token = s.substring(0, pos);
                s = s.substring(pos + sep.length()).trim();
            }
            return token;
        }
        
        /**
         * Get next token as a float, or 0 if we've run out.
         */
        public float nextFloat()
        {
            // A non-numeric token throws NumberFormatException.
            String token = next();
            return token == null ? 0 : Float.parseFloat(token);
        }
        
        /**
         * Get next token as an int, or 0 if we've run out.
         */
        public int nextInt()
        {
            String token = next();
            return token == null ? 0 : Integer.parseInt(token);
        }
    }
}
