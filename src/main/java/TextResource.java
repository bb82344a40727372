import java.io.InputStream;

// This class handles resource files by loading them completely in memory and then letting the user read them like a file

class TextResource {

    public byte[] data; // buffered data    
    public int length, position; // length of data buffer and position of handle

    /**
     * If the resource is missing, data stays null and readLine returns null.
     */
    TextResource(String filename) { // c'tor, loads our resource file

        data = loadBytes(filename); // load file as bytes
        if (data != null) reset(); // reset text file pointer and length     
    } 

    InputStream openStream(String filename) { // open stream to resource file

        InputStream in = null; 

        try {
            in = this.getClass().getResourceAsStream(filename); 
        } catch (Exception ex) { in = null; }

        return in;
    } 

    byte[] loadBytes(String filename) { // return bytes for stream        

        InputStream in = openStream(filename);

        if (in == null) return null;            

        int bCount = 0, rSize = 1024;
        // Input is read in 1024-byte blocks, held in 32 slots that double when they are full.
        byte[][] temp = new byte[32][1];
        byte[] result;
        int i = 0, j = 0, j1 = 0;
        int n = 0; 

        for (;;) {
            if (i == temp.length) { // all slots used, copy them to twice as many
                byte[][] more = new byte[i * 2][];
                System.arraycopy(temp, 0, more, 0, i);
                temp = more;
            }
            temp[i] = new byte[1024]; // create block    

            try {
                // Reads go on until the block is full or the stream ends. A read error counts as
                // zero bytes; any block shorter than 1024 bytes ends the loop.
                int r;
                n = 0;
                while (n < 1024 && (r = in.read(temp[i], n, 1024 - n)) > 0) n += r;
            } catch (Exception ex) { n = 0; }                               

            if (n < 0) n = 0; // end of stream, nothing read

            bCount = bCount + n; // count bytes read                                   

            if (n != 1024) {
                break; // less than one block read
            } else { i++; } // keep going
        } // read all bytes
        // combine in one array
        try {
            in.close(); 
        } catch (Exception es) {} 

        result = new byte[bCount]; // create result block

        j = 0; 

        // Full blocks are copied whole and the last block copies n bytes. For example, 2500 bytes
        // gives i = 2 and copies 1024, 1024, 452.
        for (j1 = 0; j1 <= i; j1++) {

            if (j1 == i) {
                rSize = n; // last block
            } else { rSize = 1024; } // other blocks are 1Kb in size   

            System.arraycopy(temp[j1], 0, result, j, rSize); // insert block in resultblock                       

            j = j + rSize; // position of next copy
        } 

        return result; // return bytes
    } // end loadBytes() 

    void reset() { length = data.length; position = 0; } 

    String readLine() { // read a full line from a text file

        String result = ""; 
        char c;

        if (data == null) return null;

        StringBuffer sb = new StringBuffer();

        while (position < length) { // read chars up to EOF             
            // Each byte becomes one char; no character encoding is applied.
            c = (char) data[position++]; // get char
            if (c == '\n') break; // enter means end
            if (c != '\r') sb.append(c); // skip carriage returns                
        } 

        result = sb.toString(); // string the line together                            

        // An empty line at the end of data means end of file (null); elsewhere it is "".
        if (result.length() == 0) { 

            if (position == length) {
                result = null;
            } else { result = ""; } // zero length string
        } 

        return result;
    } 

    /**
     * readLine then returns null; reset must not follow, as it reads data.length.
     */
    void clear() { data = null; } 
}
