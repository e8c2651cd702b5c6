package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a text-to-speech reply: splitText gives the sentences and a task id; synth and
 * synthV2 give the audio URLs; addMusic gives the mixed audio.
 */
public class SynInfos {
    public List<String> serverUri = new ArrayList<>();
    public String taskId = "";
    public String currentMp3Url = "";
    public String rawMp3Url = "";
    public String intactRawUrl = "";
    public String intactOssUrl = "";
    public String aigcMp3Path = "";
    public String mixUrl = "";
    public String aigcPath = "";
}
