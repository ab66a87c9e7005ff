/*
 * Empty FileProvider subclass that gives the app its own provider class to declare.
 */
package com.cyvedor.pictapgo.data

import android.support.v4.content.FileProvider

class PicTapGoFileProvider : FileProvider()
