/*
 * Pairs a player name with a score, turns the pair into a JSON object for storage, and orders
 * scores from highest to lowest through compareTo.
 */
package com.ralvavan.dp.reader.model;

import com.google.gson.JsonObject;

/**
 * A game score with the player's name. Sorting puts the best score first.
 */
public class Highscore implements Comparable<Highscore> {

    private final String name;
    private final long score;

    public Highscore(String name, long score) {
        this.name = name;
        this.score = score;
    }

    public String getName() {
        return name;
    }

    public long getScore() {
        return score;
    }

    /**
     * @return {"name": name, "score": score}, the form the reader state stores.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("score", score);
        return json;
    }

    @Override
    public int compareTo(Highscore another) {
        // The arguments are swapped so higher scores sort first, for example 500 before 200; equal
        // scores compare as 0.
        return Long.compare(another.score, score);
    }
}
