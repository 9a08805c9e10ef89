package com.zennorel.tagger;

import java.io.File;

/**
 * 专辑封面图片信息
 */
public class CoverInfo {
    /**
     * 封面类型
     */
    public String coverType;
    /**
     * 图片类型
     */
    public String imageType;

    /**
     * 宽
     */
    public int width;

    /**
     * 高
     */
    public int height;

    /**
     * 音频文件
     */
    public File audioFile;

    /**
     * 字节长度
     */
    public int binaryLength;

    /**
     * @param coverType 封面类型
     * @param imageType 图片类型
     * @param width 宽
     * @param height 高
     * @param audioFile 音频文件
     */
    public CoverInfo(String coverType, String imageType, int width, int height, File audioFile) {
        this.coverType = coverType;
        this.imageType = imageType;
        this.width = width;
        this.height = height;
        this.audioFile = audioFile;
    }

    @Override
    public String toString() {
        return coverType;
    }


}
