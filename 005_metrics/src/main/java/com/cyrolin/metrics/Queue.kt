package com.cyrolin.metrics
