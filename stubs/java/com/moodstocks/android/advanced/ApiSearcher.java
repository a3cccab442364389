// Stand-in for the Moodstocks SDK (com.moodstocks.android.advanced, which no registry serves):
// the server-side search, which looks through every registered image, synced or not.
package com.moodstocks.android.advanced;

import com.moodstocks.android.MoodstocksError;
import com.moodstocks.android.Result;
import com.moodstocks.android.Scanner;

public class ApiSearcher {

    public ApiSearcher(Scanner scanner) {
    }

    public Result search(Image image) throws MoodstocksError {
        return Scanner.searchRegistered(image);
    }
}
