package com.tormeto.shuxi.data
