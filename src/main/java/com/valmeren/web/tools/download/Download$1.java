package com.valmeren.web.tools.download;
