package com.cyvalia.monitorplusflutter;

interface IThumbnailService {
    double getVideoDuration(String videoPath);
    boolean createThumbnail(String videoPath, String thumbnailPath);
}
