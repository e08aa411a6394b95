/*
 * Holds one shared, changeable configuration for rewriting HTML pages in a WebView so that their
 * JavaScript timers and clock run at a chosen rate. getInstance creates the single object on first
 * use. Its public fields start with defaults and can be changed through the setters or by direct
 * assignment. filename holds a mime-type pattern for html, and replaceWord repeats changeWord's
 * closing body tag after two script blocks. getJsgear joins the timer-scaling script and the speed
 * helper into one script string. isWebSpeedUp and webClient are only stored here; nothing in this
 * class acts on them.
 */
package com.mivaria.operate.dll.WebClient;

import android.webkit.WebViewClient;

public class WebEngineConf {
    public static WebEngineConf instance;
    /**
     * The regex part after the equals sign, .*[/]html, matches mime types such as text/html.
     */
    public String filename = "#mimeType=.*[/]html";
    public String changeWord = "</body>";
    /**
     * Ends with the same closing body tag as changeWord, so putting it in place of changeWord adds
     * two script blocks just before the page body closes.
     */
    public String replaceWord = "<script type=\"text/javascript\" charset=\"utf-8\">#jsgearJs</script>\n<script type=\"text/javascript\">multiple=10</script>\n</body>";


    /**
     * Script that runs at once, captures the page's own setTimeout, clearTimeout, setInterval,
     * clearInterval and Date, and puts versions backed by one task queue in their place. A real 1
     * ms interval calls onTimer, which multiplies the real time elapsed by the rate and adds it to
     * each task. A one-shot task fires once its sum reaches its delay; a repeating task runs
     * sum/delay times, at most 32 per tick. A task waits one tick after it is queued. For example,
     * at rate 2 a 100 ms timeout fires after about 50 ms of real time.
     */
    public String jsGear = "var Gear=(function(fnST,fnCT,fnSI,fnCI,fnDt,global){var execScript=window.execScript;var STD=!!window.addEventListener;function fixNative(){execScript('function setTimeout(){}function clearTimeout(){}function setInterval(){}function clearInterval(){}')}var iRate=1;var iFreeFrame=9e9;var iLast,iTick;var aQueue=[];var nQueue=1;var iFlag=0;function addQueue(code,delay,arg,repeat){if(!code){return}delay=+delay||0;if(delay<1){delay=1}aQueue[nQueue]={code:code,delay:delay,arg:arg,repeat:repeat,sum:0,flag:iFlag};return nQueue++}function delQueue(id){if(id>=0){delete aQueue[id]}}function hook(){global.setTimeout=setTimeout;global.clearTimeout=clearTimeout;global.setInterval=setInterval;global.clearInterval=clearInterval;global.Date=Date;for(var i=0;i<requestFrameName.length;i++){global[requestFrameName[i]]=requestAnimationFrame;global[cancelFrameName[i]]=clearTimeout}iLast=iTick=+new fnDt;tid=fnSI(onTimer,1)}function unhook(){global.setTimeout=fnST;global.clearTimeout=fnCT;global.setInterval=fnSI;global.clearInterval=fnCI;global.Date=fnDt;for(var i=0;i<requestFrameName.length;i++){var k=requestFrameName[i];global[k]=requestFrameFn[k]}}function execute(task){var code=task.code;if(typeof code=='function'){if(execScript){code()}else{task.arg?code.apply(global,task.arg):code()}}else{if(execScript){task.arg?execScript(code,task.arg[0]):execScript(code)}else{global.eval(code)}}}function onTimer(){var cur=+new fnDt;var elapse=(cur-iLast)*iRate;for(var k in aQueue){var task=aQueue[k];if(task.flag==iFlag){continue}task.sum+=elapse;if(task.repeat){var skip=(task.sum/task.delay)>>0;if(skip>32){skip=32}while(--skip>=0){execute(task)}task.sum%=task.delay}else{if(task.sum>=task.delay){execute(task);delete aQueue[k];continue}}}iLast=cur;iTick+=elapse;iFlag++}var SLICE=[].slice;function setTimeout(code,delay,arg){if(arg){arg=SLICE.call(arguments,2)}return addQueue(code,delay,arg,false)}function clearTimeout(id){delQueue(id)}function setInterval(code,delay,arg){if(arg){arg=SLICE.call(arguments,2)}return addQueue(code,delay,arg,true)}function clearInterval(id){delQueue(id)}function requestAnimationFrame(cb){return setTimeout(cb,16)}var requestFrameName=[],requestFrameFn={},cancelFrameName=[],cancelFrameFn={};var REQUEST_FRAME=['oRequestAnimationFrame','mozRequestAnimationFrame','webkitRequestAnimationFrame','msRequestAnimationFrame','requestAnimationFrame'];var CANCEL_FRAME=['cancelAnimationFrame','cancelRequestAnimationFrame','mozCancelAnimationFrame','mozCancelRequestAnimationFrame','webkitCancelAnimationFrame','webkitCancelRequestAnimationFrame','oCancelAnimationFrame','oCancelRequestAnimationFrame','msCancelAnimationFrame','msCancelRequestAnimationFrame'];for(var i=REQUEST_FRAME.length-1;i>=0;i--){var k=REQUEST_FRAME[i];if(global[k]){requestFrameName.push(k);requestFrameFn[k]=global[k]}k=CANCEL_FRAME[i];if(global[k]){cancelFrameName.push(k);cancelFrameFn[k]=global[k]}}function Date(y,m,d,h,min,s,ms){if(this instanceof Date){switch(arguments.length){case 0:var cur=+new fnDt;iTick+=(cur-iLast)*iRate;iLast=cur;return new fnDt(iTick);case 1:return new fnDt(y);case 2:return new fnDt(y,m);case 3:return new fnDt(y,m,d);case 4:return new fnDt(y,m,d,h);case 5:return new fnDt(y,m,d,h,min);case 6:return new fnDt(y,m,d,h,min,s);default:return new fnDt(y,m,d,h,min,s,ms)}}else{return STD?new Date().toString():new Date().toString().replace(/UTC.+ /,'')}}if(fnDt.now)Date.now=function(){var cur=fnDt.now();iTick+=(cur-iLast)*iRate;iLast=cur;return Math.round(iTick)};Date.UTC=fnDt.UTC;Date.parse=fnDt.parse;Date.prototype=fnDt.prototype;var nativeFn=(typeof fnCT=='object');function setup(){if(nativeFn){fixNative()}hook()}function unsetup(){unhook()}function setRate(rate){iRate=rate}function pause(){iFreeFrame=0}function resume(){iFreeFrame=9e9}function next(count){iFreeFrame=count||1}setup();return{setup:setup,unsetup:unsetup,setRate:setRate,pause:pause,resume:resume,next:next,rawSetTimeout:nativeFn?fnST:function(){return fnST.apply(global,arguments)},rawClearTimeout:nativeFn?fnCT:function(){return fnCT.apply(global,arguments)},rawSetInterval:nativeFn?fnSI:function(){return fnSI.apply(global,arguments)},rawClearInterval:nativeFn?fnCI:function(){return fnCI.apply(global,arguments)}}})(setTimeout,clearTimeout,setInterval,clearInterval,Date,this);function gearinit(){var t=Gear.rawSetInterval(function(){var BODY=document.body;if(BODY){Gear.rawClearInterval(t)}},20)}gearinit();";
    /**
     * changewebspeed sets the rate to (speed-1)*0.1*multi+1. With multi at 10 this reduces to
     * speed itself, so speed 2 gives rate 2 and speed 0.5 gives 0.5. It relies on Gear, which
     * jsGear declares ahead of this text in getJsgear.
     */
    public String speedFunc = "var multi=10;function changewebspeed(speed){if(Gear!=null){if(speed==0.5){Gear.setRate(speed)}Gear.setRate((speed-1)*0.1*multi+1)}}";

    public WebViewClient getWebClient() {
        return webClient;
    }

    public void setWebClient(WebViewClient webClient) {
        this.webClient = webClient;
    }

    /**
     * Starts null, so getWebClient returns null until setWebClient is called.
     */
    public WebViewClient webClient =null;

    public boolean isWebSpeedUp = true;

    /**
     * The method is synchronized, so concurrent first calls still create only one object. Because
     * the static field is public, it can also be assigned directly without going through this
     * method.
     */
    public static synchronized WebEngineConf getInstance() {
        if (instance == null) {
            instance = new WebEngineConf();
        }
        return instance;
    }
    public String getChangeword() {
        return changeWord;
    }

    public String getFilename() {
        return filename;
    }


    public boolean getIsWebSpeedUp() {
        return isWebSpeedUp;
    }

    public String getJsgear() {
        // The speed helper comes after the timer script, so changewebspeed can see the Gear
        // variable. Replacing either part through its setter changes this result.
        return jsGear+speedFunc;
    }

    public String getReplaceword() {
        return replaceWord;
    }

    public void setChangeword(String changeword) {
        this.changeWord = changeword;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setIsWebSpeedUp(boolean isWebSpeedUp) {
        this.isWebSpeedUp = isWebSpeedUp;
    }

    public void setJsgear(String jsgear) {
        this.jsGear = jsgear;
    }

    public void setReplaceword(String replaceword) {
        this.replaceWord = replaceword;
    }

    public void setSpeedfunc(String speedfunc) {
        this.speedFunc = speedfunc;
    }

}
