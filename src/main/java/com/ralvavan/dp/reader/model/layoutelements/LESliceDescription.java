/*
 * Holds the setup of a slice game: the images to slice, the cut orientation, three string
 * references, a list of level settings with an index that picks the default one, and three action
 * lists. SliceGameSettings groups the numbers for one level, most as a start value paired with a
 * maximum. The enums carry the choices, and isVertical and isSurvival are the only logic.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A slice puzzle: images cut in stripes to put back in order in the allotted time. The ids of the
 * elements showing the chronometer, the score and the model; its level settings; and the actions
 * run when the game is won, lost, or its score saved.
 */
public class LESliceDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Created empty and filled through the getter's live list; the same holds for gameSettings and
     * the three action lists, none of which has a setter.
     */
    private List<FileSource> images = new ArrayList<FileSource>();
    /**
     * Defaults to HORIZONTAL, so isVertical is false for a description that never sets it.
     */
    private Orientation orientation = Orientation.HORIZONTAL;
    /**
     * These three are plain strings that stay null until set; their getters return them unchanged.
     */
    private String chronometer;
    private String score;
    private String model;
    private List<SliceGameSettings> gameSettings = new ArrayList<SliceGameSettings>();
    /**
     * Defaults to 0, the first entry of gameSettings. Nothing here checks it against the list
     * size, so a reader must do that before indexing; with two settings, only 0 and 1 are valid.
     */
    private int defaultSettingsIndex;
    private List<AveActionDescription> finishedActions = new ArrayList<AveActionDescription>();
    private List<AveActionDescription> loseActions = new ArrayList<AveActionDescription>();
    private List<AveActionDescription> didSaveScoreActions = new ArrayList<AveActionDescription>();

    public List<FileSource> getImages() {
        return images;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public String getChronometer() {
        return chronometer;
    }

    public void setChronometer(String chronometer) {
        this.chronometer = chronometer;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public List<SliceGameSettings> getGameSettings() {
        return gameSettings;
    }

    public int getDefaultSettingsIndex() {
        return defaultSettingsIndex;
    }

    public void setDefaultSettingsIndex(int defaultSettingsIndex) {
        this.defaultSettingsIndex = defaultSettingsIndex;
    }

    public List<AveActionDescription> getFinishedActions() {
        return finishedActions;
    }

    public List<AveActionDescription> getLoseActions() {
        return loseActions;
    }

    public List<AveActionDescription> getDidSaveScoreActions() {
        return didSaveScoreActions;
    }

    public enum Orientation {
        HORIZONTAL, VERTICAL;

        public boolean isVertical() {
            // Identity comparison is exact for enums, since each constant is a single instance.
            return this == VERTICAL;
        }
    }

    public enum GameType {
        NORMAL, SURVIVAL;

        public boolean isSurvival() {
            // Same identity test as isVertical; only SURVIVAL gives true.
            return this == SURVIVAL;
        }
    }

    public enum SliceMode {
        FIXED_SIZE, RANDOM_SIZE, PUZZLE_MODE
    }

    /**
     * A level setting: the game type, how the image is sliced, the numbers of images and slices
     * and the time scale it starts with and goes up to (in survival), whether the images are
     * shuffled, and the number of rounds to the hardest level.
     */
    public static class SliceGameSettings implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * A new setting starts as NORMAL and FIXED_SIZE, with every count, both time scales and
         * the iteration limit at zero and shuffle false, until the setters run.
         */
        private GameType gameType = GameType.NORMAL;
        private SliceMode sliceMode = SliceMode.FIXED_SIZE;
        private int imageCount;
        /**
         * Each start value has a matching max, but nothing here keeps the max at or above the
         * start; imageCount 3 with maxImageCount 0 is accepted as given.
         */
        private int maxImageCount;
        private int sliceNumber;
        private int maxSliceNumber;
        /**
         * Floats with no range check; both are 0 until set.
         */
        private float timeScale;
        private float maxTimeScale;
        private boolean shuffle;
        /**
         * Stays 0 until set; the class does no arithmetic with it.
         */
        private int iterationMax;

        public GameType getGameType() {
            return gameType;
        }

        public void setGameType(GameType gameType) {
            this.gameType = gameType;
        }

        public SliceMode getSliceMode() {
            return sliceMode;
        }

        public void setSliceMode(SliceMode sliceMode) {
            this.sliceMode = sliceMode;
        }

        public int getImageCount() {
            return imageCount;
        }

        public void setImageCount(int imageCount) {
            this.imageCount = imageCount;
        }

        public int getMaxImageCount() {
            return maxImageCount;
        }

        public void setMaxImageCount(int maxImageCount) {
            this.maxImageCount = maxImageCount;
        }

        public int getSliceNumber() {
            return sliceNumber;
        }

        public void setSliceNumber(int sliceNumber) {
            this.sliceNumber = sliceNumber;
        }

        public int getMaxSliceNumber() {
            return maxSliceNumber;
        }

        public void setMaxSliceNumber(int maxSliceNumber) {
            this.maxSliceNumber = maxSliceNumber;
        }

        public float getTimeScale() {
            return timeScale;
        }

        public void setTimeScale(float timeScale) {
            this.timeScale = timeScale;
        }

        public float getMaxTimeScale() {
            return maxTimeScale;
        }

        public void setMaxTimeScale(float maxTimeScale) {
            this.maxTimeScale = maxTimeScale;
        }

        public boolean shouldShuffle() {
            return shuffle;
        }

        public void setShuffle(boolean shuffle) {
            this.shuffle = shuffle;
        }

        public int getIterationMax() {
            return iterationMax;
        }

        public void setIterationMax(int iterationMax) {
            this.iterationMax = iterationMax;
        }
    }
}
